/*
 * Scheduled job with a duration in minutes. It enqueues one SHOWVIEW request for segment display
 * labels, carrying the time in seconds and the INFO_VIEWS value as a byte. It then blocks the
 * calling thread for the whole duration before returning OK. The offered INFO_VIEWS values are the
 * segment model ids from the ESL configuration service.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.job.SchedulableJob;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataRegister;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;

@Component("ShowView")
public class ShowView extends SchedulableJob
{
    private static final Logger log = LogManager.getLogger(ShowView.class);

    public static final String PARAMETER_KEY_INFO_VIEWS = "INFO_VIEWS";

    private final PLRequestQueue plRequestQueue;
    private final ESLConfigurationServiceInternal eslConfigService;

    @Autowired
    public ShowView(final PLRequestQueue plRequestQueue, final ESLConfigurationServiceInternal eslConfigService)
    {
        this.plRequestQueue = plRequestQueue;
        this.eslConfigService = eslConfigService;
    }

    @Override
    public boolean hasDuration()
    {
        return true;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception
    {
        final List<String> selectableValues = new ArrayList<>();
        // Each segment model id becomes a decimal string in the offered list, for example model id
        // 12 becomes "12".
        for (final Integer segmentModelId : eslConfigService.getModelIdsByDisplayType(EslDisplayType.SEGMENT))
        {
            selectableValues.add(segmentModelId.toString());
        }
        return new ArrayList<>(Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_INFO_VIEWS, false, selectableValues)));
    }

    @Override
    public ExecuteJobStatus executeJob(final int jobId, final Integer duration, final Map<String, String> parameters)
    {
        try
        {
            // parseByte only accepts -128 to 127. For example, "200" or a missing key throws
            // NumberFormatException, and the job returns FAILED with nothing enqueued.
            final Byte infoViews = Byte.parseByte(parameters.get(PARAMETER_KEY_INFO_VIEWS));
            PLRequest plRequest = new PLRequest(PLRequestType.SHOWVIEW, TransmissionPriority.JobsBatch, EslDisplayType.SEGMENT);
            // Converts minutes to seconds as a long, so 5 gives 300L. A null duration throws a
            // NullPointerException here and leads to FAILED.
            plRequest.addCommandData(new PLRequestTypeDataTime(duration.intValue() * 60L));
            plRequest.addCommandData(new PLRequestTypeDataRegister(infoViews));
            plRequestQueue.enqueue(plRequest);
        }
        catch (Exception e)
        {
            log.error("E70161 : Error in ShowView job.", e);
            return ExecuteJobStatus.FAILED;
        }
        try
        {
            // Converts minutes to milliseconds in int arithmetic, so 5 gives 300000. The job's
            // thread is held for that whole time.
            Thread.sleep(duration * 60 * 1000);
        } catch (InterruptedException e) {
            // Interruption returns FAILED even though the SHOWVIEW request was already enqueued.
            log.error("E70174 : Sleep failed", e);
            return ExecuteJobStatus.FAILED;
        }

        return ExecuteJobStatus.OK;
    }
}
