package se.tortevio.pricerlabel.service;

/**
 * Holder of a label's request queue that a new request can ask to be run as the next one.
 */
public interface PLRequestWaiterer {

    /**
     * @return true when a roaming request is running or first in the queue; a request then may not
     *         be run as the next one
     */
    boolean roamAtHeadOfQueue();

    /**
     * Marks the request with this id to be run before any other queued request.
     */
    void addWaitForNextId(Long id);
}
