/*
 * Creates a PFI covering items, links or both. getExtraParameters offers the TYPE parameter with
 * three values and their display texts. executeJob switches on the chosen value, calls the PFI
 * backup service with the matching create type and returns FAILED for any other value.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.SchedulableJob;
import se.tortevio.systembackup.pfi.PfiBackupServiceImpl;
import se.tortevio.systembackup.pfi.PfiBackupServiceInternal;

@Component("CreatePFI")
public class CreatePFI extends SchedulableJob {

    private static final Logger log = LogManager.getLogger(CreatePFI.class);

    /**
     * These values come back in the parameters map, and the case labels in executeJob must match
     * them exactly.
     */
    public static final String PARAMETER_KEY_TYPE = "TYPE";
    public static final String PARAMETER_KEY_TYPE_VALUE_BOTH = "BOTH";
    public static final String PARAMETER_KEY_TYPE_VALUE_ITEMS = "ITEMS";
    public static final String PARAMETER_KEY_TYPE_VALUE_LINKS = "LINKS";

    @Autowired
    private PfiBackupServiceInternal pfiBackupService;

    @Override
    public boolean hasDuration() {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        // LinkedHashMap keeps the choices in insertion order: both, items, then links.
        Map<String,String > displayValueMap = new LinkedHashMap<>();
        displayValueMap.put(PARAMETER_KEY_TYPE_VALUE_BOTH, "Items and Links");
        displayValueMap.put(PARAMETER_KEY_TYPE_VALUE_ITEMS, "Only Items");
        displayValueMap.put(PARAMETER_KEY_TYPE_VALUE_LINKS, "Only Links");
        return new ArrayList<>(Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_TYPE, false, displayValueMap)));
    }

    @Override
    public ExecuteJobStatus executeJob(int scheduledJobId, Integer duration, Map<String, String> parameters) {
        // A missing TYPE key gives null, and switching on a null String throws
        // NullPointerException. The base execute catches it, logs it and records FAILED.
        switch (parameters.get(PARAMETER_KEY_TYPE)) {
            case PARAMETER_KEY_TYPE_VALUE_BOTH:
                // Each matched case returns OK once the service call returns; an exception from
                // the call ends as FAILED through the base execute.
                pfiBackupService.createPfiSynchronous(PfiBackupServiceImpl.PFICreateType.ITEM_AND_LINK);
                break;
            case PARAMETER_KEY_TYPE_VALUE_ITEMS:
                pfiBackupService.createPfiSynchronous(PfiBackupServiceImpl.PFICreateType.ITEM);
                break;
            case PARAMETER_KEY_TYPE_VALUE_LINKS:
                pfiBackupService.createPfiSynchronous(PfiBackupServiceImpl.PFICreateType.LINK);
                break;
            default:
                return ExecuteJobStatus.FAILED;
        }
        return ExecuteJobStatus.OK;
    }
}
