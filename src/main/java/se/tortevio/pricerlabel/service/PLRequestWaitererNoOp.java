package se.tortevio.pricerlabel.service;

/**
 * Waiter for field data generated without a label queue, e.g. for printing: nothing roams and no
 * request is held back for another.
 */
public class PLRequestWaitererNoOp implements PLRequestWaiterer {

    @Override
    public boolean roamAtHeadOfQueue() {
        return false;
    }

    @Override
    public void addWaitForNextId(Long id) {
        // no queue to order
    }
}
