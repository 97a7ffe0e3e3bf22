/*
 * Scheduled job with no duration and one parameter, TYPE, whose only offered value is OVERLAY.
 * With that value it asks the backup manager to purge the database and returns OK. Any other TYPE
 * value returns OK without doing anything. An exception returns FAILED.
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
import se.tortevio.dbaccess.DBBackupManager;
import se.tortevio.job.SchedulableJob;

@Component("PurgeData")
public class PurgeData extends SchedulableJob
{
    private static final Logger log = LogManager.getLogger(PurgeData.class);
    public static final String PARAMETER_KEY_TYPE = "TYPE";
    public static final String PARAMETER_KEY_TYPE_VALUE_OVERLAY = "OVERLAY";

    private final DBBackupManager dbBackupManager;

    @Autowired
    public PurgeData(final DBBackupManager dbBackupManager)
    {
        this.dbBackupManager = dbBackupManager;
    }

    @Override
    public boolean hasDuration()
    {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters()
    {
        // The map key is the value later compared in executeJob, and the map value is its label.
        // LinkedHashMap keeps insertion order.
        final Map<String, String> selectableValues = new LinkedHashMap<>();
        selectableValues.put(PARAMETER_KEY_TYPE_VALUE_OVERLAY, "Overlay");
        // Copying into an ArrayList gives callers a modifiable list instead of the fixed-size
        // singletonList.
        return new ArrayList<>(
                Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_TYPE, false, selectableValues)));
    }

    @Override
    public ExecuteJobStatus executeJob(final int jobId, final Integer duration, final Map<String, String> parameters)
    {
        try
        {
            // A missing TYPE key makes get return null, so equals throws a NullPointerException.
            // The catch below turns it into FAILED, as it does any exception from purgeDatabase.
            if(parameters.get(PARAMETER_KEY_TYPE).equals(PARAMETER_KEY_TYPE_VALUE_OVERLAY))
            {
                dbBackupManager.purgeDatabase();
            }
        }
        catch (Exception e)
        {
            log.error("E70158 : Error in PurgeData job", e);
            return ExecuteJobStatus.FAILED;
        }
        return ExecuteJobStatus.OK;
    }
}
