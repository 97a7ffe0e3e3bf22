/*
 * Scheduled job with no duration and no parameters that asks the label service to refresh all
 * labels without forcing it. It returns OK when that call returns, or FAILED when it throws.
 */
package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.SchedulableJob;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Component("RefreshLinkedESLs")
public class RefreshLinkedESLs extends SchedulableJob
{
    private static final Logger log = LogManager.getLogger(RefreshLinkedESLs.class);

    @Autowired
    private PricerLabelServiceInternal plSubsystem;

    @Override
    public boolean hasDuration()
    {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception
    {
        // Returns null rather than an empty list, since the job takes no parameters.
        return null;
    }

    @Override
    public ExecuteJobStatus executeJob(final int jobId, final Integer duration, final Map<String, String> parameters)
    {
        try
        {
            // Make a non-forced refresh
            plSubsystem.refreshAllLabels(false);
        }
        catch (Exception e)
        {
            // Any exception from the refresh becomes FAILED, and the error code is logged.
            log.error("E70160 : Error in RefreshLinkedESLs job", e);
            return ExecuteJobStatus.FAILED;
        }
        return ExecuteJobStatus.OK;
    }
}
