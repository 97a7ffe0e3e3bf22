/*
 * Runs a system backup through the PRC service, using a named backup configuration.
 * getExtraParameters offers the names of all BACKUP-type configurations as choices for the
 * BACKUP_CONFIGURATION parameter. executeJob looks the chosen name up and falls back to the
 * full-system-backup configuration when the name is absent, empty or unknown.
 */
package se.tortevio.job.jobs;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.job.SchedulableJob;
import se.tortevio.prc_new.PrcServiceInternal;

@Component("BackupData")
public class BackupData extends SchedulableJob {

    private static final Logger log = LogManager.getLogger(BackupData.class);

    /**
     * Key under which the chosen configuration name arrives in the parameters map.
     */
    public static final String PARAMETER_KEY_BACKUP_CONFIGURATION = "BACKUP_CONFIGURATION";

    @Autowired
    private PrcServiceInternal pricerPrcService;

    @Override
    public boolean hasDuration() {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        List<PricerPrcConfiguration> prcConfigurationList;
        try {
            // The RemoteException is wrapped in a plain Exception to fit the declared signature.
            prcConfigurationList =  pricerPrcService.getPrcConfigurations(PricerPrcConfiguration.PrcType.BACKUP);
        }  catch (RemoteException e) {
            throw new Exception(e);
        }

        List<String> allBackupProcess = new ArrayList<>();

        for (PricerPrcConfiguration prcConfiguration: prcConfigurationList) {
            allBackupProcess.add(prcConfiguration.getName());
        }

        // A single parameter whose choices are the configuration names; the list of choices is
        // empty when no backup configuration exists.
        return new ArrayList<>(Collections.singletonList(
                new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_BACKUP_CONFIGURATION, false, allBackupProcess)));
    }

    @Override
    public ExecuteJobStatus executeJob(int scheduledJobId, Integer duration, Map<String, String> parameters) {
        // A null parameters map is treated like a missing key.
        String configName  = parameters == null ? null : parameters.get(PARAMETER_KEY_BACKUP_CONFIGURATION);
        // A name whose configuration lookup returns null is replaced by the default, the same as a
        // missing name.
        if(configName == null || configName.isEmpty() || pricerPrcService.getPrcConfiguration(configName) == null) {
            configName = PricerPrcConfiguration.PrcConfigName.FULL_SYSTEM_BACKUP.getHeaderName();
            log.warn("W70146 : Job does not contain "+ PARAMETER_KEY_BACKUP_CONFIGURATION +", will use default : " + configName);
        }
        // Looked up again here, so for a valid name the service is queried twice.
        PricerPrcConfiguration prcConfiguration =  pricerPrcService.getPrcConfiguration(configName);
        // A false result from systemBackup is the only returned FAILED; exceptions propagate to
        // the base execute, which also records FAILED.
        if (!pricerPrcService.systemBackup(prcConfiguration)) {
            log.error("E70168 : System backup failed");
            return  ExecuteJobStatus.FAILED;
        }
        return ExecuteJobStatus.OK;
    }
}
