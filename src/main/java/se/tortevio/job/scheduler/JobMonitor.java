package se.tortevio.job.scheduler;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.PLLifeCycleDoneCallback;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.util.AsyncJobDoneNotifier;

/**
 * Monitor class to monitor a request at ESL level. When implementing you'll typically add any
 * additional data that should be part of the report for the given job.
 */
public abstract class JobMonitor implements PLLifeCycleDoneCallback {

    private static final Logger log = LogManager.getLogger(JobMonitor.class);

    private long doneCalls = 0;
    /**
     * The initial maximum keeps allDone from firing before setDoneCallsExpected supplies the real
     * count.
     */
    private long doneCallsExpected = Long.MAX_VALUE;

    protected final AsyncJobDoneNotifier asyncJobDoneNotifier;

    private boolean jobTerminated = false;

    @ConstructorProperties("asyncJobDoneNotifier")
    public JobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier) {
        this.asyncJobDoneNotifier = asyncJobDoneNotifier;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void processingDone(PLRequest request, ESLState state) {
        // After an abort, further done calls are ignored, so allDone cannot fire for a failed job.
        if (jobTerminated) {
            return;
        }
        log.debug("L44964 : {} Request processed", request.getBarcode());
        doneCalls++;
        checkForDone();
    }

    /**
     * Called by the creator of the job to set how many done calls the monitor should wait for.
     *
     * @param doneCallsExpected Number of done callbacks expected
     */
    public synchronized void setDoneCallsExpected(long doneCallsExpected) {
        log.debug("L44965 : Expecting {} done calls", doneCallsExpected);
        this.doneCallsExpected = doneCallsExpected;
        // Done calls may arrive before the count is set. For example, 3 done calls followed by
        // setDoneCallsExpected(3) fire allDone here.
        checkForDone();
    }

    /**
     * Increments the number of expected done calls by one.
     */
    public synchronized void incExpectedCalls() {
        // This does not check for completion. allDone fires only once a later done call reaches
        // the new count.
        doneCallsExpected++;
    }

    private void checkForDone() {
        // This is an exact match: once doneCalls passes the expected count, allDone is not called
        // again.
        if (doneCalls == doneCallsExpected) {
            log.debug("L44966 : All done calls accounted for, calling done processor.");
            allDone();
        }
    }

    /**
     * Mark job as failed and stop job completely. Has no effect if the job is already terminated.
     */
    public synchronized void abortAndFailJob() {

        if (jobTerminated) {
            return;
        }

        log.debug("L45135 : Terminating job.");

        // Mark job as failed
        asyncJobDoneNotifier.done(AsyncJobDoneNotifier.DoneState.FAIL);
        // The flag is set only after the notifier returns. If done throws, the job stays
        // unterminated and a later abort tries again.
        jobTerminated = true;
    }

    /**
     * Called when all expected requests have reached the
     * {@link #processingDone(PLRequest, ESLState)} method.
     */
    public abstract void allDone();

    /**
     * Called with the result of a transmission for an ESL.
     *
     * @param barcode The ESL the transmission was for.
     * @param reported The ESLs reported from the transmission.
     * @param success Whether the transmission succeeded.
     */
    public abstract void transmissionResult(ValidESLBarcode barcode, ResponseInfoList reported,
            boolean success);

    public boolean isJobTerminated() {
        return jobTerminated;
    }

}
