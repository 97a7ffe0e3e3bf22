/*
 * Disables chosen transceivers for a set number of minutes and then enables them again.
 * getExtraParameters builds the TRANSCEIVER_LIST choices from every basestation's transceivers.
 * executeJob reads the chosen keys as a comma-separated string, disables each one, sleeps for the
 * duration and re-enables them in a finally block.
 */
package se.tortevio.job.jobs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.InfrastructureUtil;
import se.tortevio.job.SchedulableJob;
import se.tortevio.jpa.entity.infra.Basestation;

@Component("DisableTrx")
public class DisableTrx extends SchedulableJob {
    private static final Logger log = LogManager.getLogger(DisableTrx.class);

    public static final String PARAMETER_KEY_TRANSCEIVER_LIST = "TRANSCEIVER_LIST";

    private final InfrastructureServiceInternal infrastructureService;

    @Autowired
    public DisableTrx(InfrastructureServiceInternal infrastructureService) {
        this.infrastructureService = infrastructureService;
    }

    @Override
    public boolean hasDuration() {
        // The duration passed to executeJob is the disable period in minutes.
        return true;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        Map<String,String> displayValueMap = Maps.newLinkedHashMap();

        List<Basestation> basestations = infrastructureService.getBasestations();
        // Choices are grouped per basestation in list order and sorted by port number within each
        // group. Keys come from buildTransceiverKey, and each display text is the basestation name
        // plus the port number for the database.
        basestations.forEach(bs -> infrastructureService.getTransceivers(bs.getName())
                .stream()
                .sorted(Comparator.comparingInt(t -> t.getAddress().getPortNo()))
                .forEach(trx -> displayValueMap.put(InfrastructureUtil.buildTransceiverKey(bs.getName(), trx.getAddress()), bs.getName() + " " + trx.getAddress().getPortNoForDB()))
        );

        return Lists.newArrayList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_TRANSCEIVER_LIST, false, true, displayValueMap));
    }

    @Override
    public ExecuteJobStatus executeJob(int scheduledJobId, Integer duration, Map<String, String> parameters) {
        // The keys must match those built by buildTransceiverKey. For example "a,b" yields keys a
        // and b, and the split does not trim spaces.
        List<String> transceiverKeys = Arrays.asList(parameters.get(PARAMETER_KEY_TRANSCEIVER_LIST).split(","));

        transceiverKeys.forEach(infrastructureService::disableTransceiver);

        try {
            // Converts minutes to milliseconds: a duration of 5 sleeps 5 × 60 × 1000 = 300000 ms.
            Thread.sleep(duration * 60 * 1000);
        } catch (InterruptedException e) {
            log.error("L45806 : Sleep failed", e);
            // An interrupted sleep ends the job early with FAILED, after the finally block has
            // re-enabled the transceivers.
            return  ExecuteJobStatus.FAILED;
        } finally {
            // Runs both after a normal wake and after an interrupt, so the same keys are
            // re-enabled either way.
            transceiverKeys.forEach(infrastructureService::enableTransceiver);
        }

        return ExecuteJobStatus.OK;
    }
}
