/*
 * Base for back office command services, with helpers that report a result to the label lifecycle
 * callbacks and read a property value from an entry's property updates. The nested response type
 * adds a price change flag to the post check response so that flag reaches the post check
 * callback.
 */
package se.tortevio.esl.backoffice;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

abstract class AbstractBackOfficeCommandService {

    protected void triggerAllCallbacks(PLLifeCycleCallbacks triggre, ResultCode code) {
        triggerAllCallbacks(triggre, code, false);
    }

    /**
     * Fires the five callback stages in a fixed order: post checks, post commit, before
     * transmission, transmission started, after transmission. Only the first two carry the result
     * code; the transmission stages get null payloads. The two-argument overload passes
     * priceChange as false.
     */
    protected void triggerAllCallbacks(PLLifeCycleCallbacks trigger, ResultCode code, boolean priceChange) {
        trigger.postChecks(new BackOfficePostCheckPostCommitResponse(code, null, null, priceChange));
        trigger.postCheckPostCommit(new PLLifeCycleCallbacks.PostCheckPostCommitResponse(code));
        trigger.beforeTransmission(new PLLifeCycleCallbacks.BeforeTransmissionResponse(null));
        trigger.transmissionStarted(new PLLifeCycleCallbacks.TransmissionStartedResponse(null));
        trigger.afterTransmission(new PLLifeCycleCallbacks.AfterTransmissionResponse(null));
    }

    /**
     * Linear scan that returns the value of the first update of the given property id, or null
     * when the entry has no update of that type.
     */
    protected String getProperty(BackOfficeCommandPropertyUpdates itemData, ItemPropertyId id) {
        for (BackOfficePropertyUpdate entry : itemData.getPropertyUpdates()) {
            if (entry.isOfType(id)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Post check response whose connection and ESL state are null when built by
     * triggerAllCallbacks.
     */
    public static class BackOfficePostCheckPostCommitResponse extends PLLifeCycleCallbacks.PostCheckResponse {
        private boolean priceChange;

        public BackOfficePostCheckPostCommitResponse(ResultCode resultCode, ESLState eslState, IConnection connection, boolean priceChange) {
            super(resultCode, eslState, connection);
            this.priceChange = priceChange;
        }

        public boolean isPriceChange() {
            return priceChange;
        }
    }
}
