/*
 * Scheduled job with no duration and no parameters. It enqueues a single set-base-page broadcast
 * addressed to DM display labels. It then records a display update for every DM barcode known to
 * DMPLDBManager. Any exception is logged with its error code and returns FAILED.
 */
package se.tortevio.job.jobs;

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
import se.tortevio.pricerlabel.broadcast.SetBasePageRequestData;
import se.tortevio.pricerlabel.broadcast.SetBasePageTransmissionMode;
import se.tortevio.pricerlabel.dm.DMPLDBManager;
import se.tortevio.pricerlabel.request.PLRequestTypeDataSetBasePageBroadcast;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;

@Component("RefreshDMScreen")
public class RefreshDMScreen extends SchedulableJob
{
    private static final Logger log = LogManager.getLogger(RefreshDMScreen.class);

    @Autowired
    private PLRequestQueue plRequestQueue;
    @Autowired
    private PricerLabelPersistentPropertiesService pricerLabelPersistentPropertiesService;

    @Override
    public boolean hasDuration()
    {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception
    {
        // Returns null rather than an empty list when there are no extra parameters.
        return null;
    }

    @Override
    public ExecuteJobStatus executeJob(final int jobId, final Integer duration, final Map<String, String> parameters)
    {
        try
        {
            // One broadcast request addressed by display type DM, not one request per label,
            // queued at batch job priority.
            PLRequest plRequest = new PLRequest(PLRequestType.SETBASEPAGE_BROADCAST, TransmissionPriority.JobsBatch,
                    EslDisplayType.DM);
            plRequest.addCommandData(new PLRequestTypeDataSetBasePageBroadcast(true));
            plRequest.addCommandData(new SetBasePageRequestData(SetBasePageTransmissionMode.NORMAL_SET_BASE_PAGE));
            plRequestQueue.enqueue(plRequest);

            // Runs as soon as enqueue returns, without waiting for any transmission outcome here.
            // If building or enqueuing the request throws, no barcode gets its update time
            // recorded.
            DMPLDBManager.getDmInstance().getDmBarcodes().forEach(dmBarcode ->
                    pricerLabelPersistentPropertiesService.updateLastDisplayUpdate(dmBarcode));

        }
        catch (Exception e)
        {
            log.error("E70159 : Error in RefreshDMScreen job", e);
            return ExecuteJobStatus.FAILED;
        }
        return ExecuteJobStatus.OK;
    }
}
