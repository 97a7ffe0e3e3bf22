/*
 * Validates a new value for the show-view smart tag enable parameter and ignores every other
 * parameter. Enabling requires the stored key code to be at most four characters long. Disabling
 * is refused while a scheduled job of type ShowViewSmartTag exists. Rejections are thrown as
 * exceptions carrying a message key.
 */
package se.tortevio.util;

import java.util.Collection;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.job.scheduler.JobSchedulerImpl;
import se.tortevio.serverapi.exception.SystemParameterValidationException;

public class KeyCodeSystemParameterValidator implements SystemParameterValidator{

    @Override
    public void validate(SystemParameters systemParameter, String newValue) throws SystemParameterValidationException {

        if (SystemParameters.SHOW_VIEW_SMARTTAG_ENABLE != systemParameter)
            return;

        // Boolean.parseBoolean treats anything but a case-insensitive "true", null included, as a
        // request to disable.
        if (Boolean.parseBoolean(newValue)) {
            String keyCode = PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getString(SystemParameters.STORE_KEY_CODE);
            if (keyCode.length() > 4)
                throw new SystemParameterValidationException("SystemParameters.validation.error.keycodelength");

        } else {
            // Jobs come from the scheduler singleton, and the first job of the matching type
            // aborts the scan.
            Collection<RemoteScheduledJob> allJobs = JobSchedulerImpl.getSingleton().getAllScheduledJobs();
            for (RemoteScheduledJob job : allJobs) {
                String jobType = job.getType();
                if ("ShowViewSmartTag".equals(jobType)) {
                    throw new SystemParameterValidationException("SystemParameters.validation.error.keycodejobexists");
                }
            }
        }

    }
}
