package se.tortevio.pricerlabel.request;

/*
 * Implemented by types that hold the next decider in the decider chain.
 */
public interface PriorityChangeRequester {

    /**
     * Links in the decider that follows in the chain.
     */
    void setNext(PriorityChangeDecider next);

}
