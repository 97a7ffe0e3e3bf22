/*
 * Guards a request's lifecycle hooks so that each fires at most once per instance. Each public
 * method checks and sets its own flag before logging and calling the matching abstract hook that
 * subclasses implement, so a repeat call, including one made from inside the hook, is dropped.
 * Post checks are the exception: they repeat until a response with intermediateResult false
 * arrives. callAllCallbacks fires, in a fixed order, whichever hooks have not yet run.
 */
package se.tortevio.pricerlabel;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.plframetransmission.TrxGroup;

/**
 * Lifecycle callbacks of a request.
 * <p>
 * Each callback is passed on at most once, except the post checks, which are
 * passed on again as long as only intermediate results have been reported.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
public abstract class PLLifeCycleCallbacks {
    private final static Logger logger = LogManager.getLogger(PLLifeCycleCallbacks.class);
    protected ValidESLBarcode barcode;
    private PLRequest plRequest;
    /**
     * There is one flag per hook. Each is set to true before its hook runs and is never reset by
     * the methods of this class, though the Lombok setters can change it.
     */
    private boolean afterTransmissionCalled = false;
    private boolean transmissionStartedCalled = false;
    private boolean beforeTransmissionCalled = false;
    private boolean postChecksCalled = false;
    private boolean postCheckPostCommitCalled = false;
    /**
     * True once a non-intermediate post check response has been passed on; together with
     * postChecksCalled it decides whether postChecks forwards a response.
     */
    private boolean postCheckCompleted = false;

    protected abstract void afterTransmissionCallback(final AfterTransmissionResponse ignored);

    public void afterTransmission(final AfterTransmissionResponse afterTransmissionResponse) {
        if (!afterTransmissionCalled) {
            afterTransmissionCalled = true;
            logger.debug("L44550 : {} Callback afterTransmissionCallback called. {}", barcode, plRequest);
            afterTransmissionCallback(afterTransmissionResponse);
        }
    }

    protected abstract void transmissionStartedCallback(final TransmissionStartedResponse transmissionStartedResponse);

    public void transmissionStarted(final TransmissionStartedResponse transmissionStartedResponse) {
        if (!transmissionStartedCalled) {
            transmissionStartedCalled = true;
            logger.debug("L44551 : {} Callback transmissionStartedCallback called. {}", barcode, plRequest);
            transmissionStartedCallback(transmissionStartedResponse);
        }
    }

    protected abstract void beforeTransmissionCallback(final BeforeTransmissionResponse beforeTransmissionResponse);

    public void beforeTransmission(final BeforeTransmissionResponse beforeTransmissionResponse) {
        if (!beforeTransmissionCalled) {
            beforeTransmissionCalled = true;
            logger.debug("L44552 : {} Callback beforeTransmissionCallback called. {}", barcode, plRequest);
            beforeTransmissionCallback(beforeTransmissionResponse);
        }
    }

    protected abstract void postChecksCallback(final PostCheckResponse postCheckResponse);

    public void postChecks(final PostCheckResponse postCheckResponse) {
        if (!postChecksCalled || !postCheckCompleted) {
            postChecksCalled = true;
            // For example, a first response with intermediateResult true leaves this flag false,
            // so a second response is still forwarded. If that second response has false, the flag
            // turns true and any third response is ignored. The response must not be null, since
            // its field is read here.
            postCheckCompleted = !postCheckResponse.intermediateResult;
            logger.debug("L44553 : {} Callback postChecksCallback called. {}", barcode, plRequest);
            postChecksCallback(postCheckResponse);
        }
    }

    protected abstract void postCheckPostCommitCallback(final PostCheckPostCommitResponse postCheckPostCommitResponse);

    public void postCheckPostCommit(final PostCheckPostCommitResponse postCheckPostCommitResponse) {
        if (!postCheckPostCommitCalled) {
            postCheckPostCommitCalled = true;
            logger.debug("L44554 : {} Callback postCheckPostCommitCallback called. {}", barcode, plRequest);
            postCheckPostCommitCallback(postCheckPostCommitResponse);
        }
    }

    /**
     * Fires every hook not yet fired, with responses built from the given result code and state;
     * hooks that already ran are skipped by their flags.
     */
    public void callAllCallbacks(final ResultCode resultCode, final ESLState eslState) {
        // intermediateResult is left at its default of false, so this call marks post checks
        // completed. The connection is null here, and transmissionStarted below also gets a null
        // group.
        postChecks(new PostCheckResponse(resultCode, eslState, null));
        postCheckPostCommit(new PostCheckPostCommitResponse(resultCode));
        beforeTransmission(new BeforeTransmissionResponse(eslState));
        transmissionStarted(new TransmissionStartedResponse(null));
        afterTransmission(new AfterTransmissionResponse(eslState));
    }

    @Data
    public static class PostCheckResponse {
        private final ResultCode resultCode;
        private final ESLState state;
        private final IConnection con;
        private boolean intermediateResult;
    }

    @Data
    public static class BeforeTransmissionResponse {
        private final ESLState state;
    }

    @Data
    public static class TransmissionStartedResponse {
        private final TrxGroup trxGroup;
    }

    @Data
    public static class AfterTransmissionResponse {
        private final ESLState state;
    }

    @Data
    public static class PostCheckPostCommitResponse {
        private final ResultCode resultCode;
    }
}
