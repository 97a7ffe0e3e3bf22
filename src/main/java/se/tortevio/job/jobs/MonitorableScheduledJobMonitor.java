/*
 * Job monitor whose allDone reports success to the async notifier it was built with. Per-label
 * transmission results are ignored in this class.
 */
package se.tortevio.job.jobs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.job.scheduler.JobMonitor;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.util.AsyncJobDoneNotifier;

public class MonitorableScheduledJobMonitor extends JobMonitor
{
    private static final Logger log = LogManager.getLogger(MonitorableScheduledJobMonitor.class);

    public MonitorableScheduledJobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier1)
    {
        super(asyncJobDoneNotifier1);
    }

    /**
     * Always reports DoneState.OK. Because transmissionResult is empty here, outcomes of
     * individual labels do not change the state this method reports.
     */
    @Override
    public void allDone()
    {
        asyncJobDoneNotifier.done(AsyncJobDoneNotifier.DoneState.OK);
    }

    // request has been transmitted
    @Override
    public void transmissionResult(final ValidESLBarcode barcode, final ResponseInfoList responseInfoList, final boolean transmitted)
    {

    }
}
