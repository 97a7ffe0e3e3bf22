package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.globalenum.ESLState;

/**
 * Callback for when the processing of a PLRequest is done.
 */
public interface PLLifeCycleDoneCallback {
    /**
     * Reports that the request has finished processing, with the label state it ended in.
     */
    void processingDone(PLRequest request, ESLState eslState);
}
