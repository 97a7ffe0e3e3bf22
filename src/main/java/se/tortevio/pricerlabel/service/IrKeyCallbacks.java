/*
 * Lifecycle callbacks whose only effect is to release the given semaphore when the request reaches
 * the before-transmission stage; every other hook does nothing. A thread blocked in acquire on
 * that semaphore therefore wakes when transmission is about to begin, not when it ends.
 */
package se.tortevio.pricerlabel.service;

import java.beans.ConstructorProperties;
import java.util.concurrent.Semaphore;

import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

public class IrKeyCallbacks extends PLLifeCycleCallbacks {

    private Semaphore semaphore;

    @ConstructorProperties({"semaphore"})
    public IrKeyCallbacks(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    @Override
    protected void afterTransmissionCallback(AfterTransmissionResponse response) {

    }

    @Override
    protected void transmissionStartedCallback(TransmissionStartedResponse response) {

    }

    @Override
    protected void beforeTransmissionCallback(BeforeTransmissionResponse response) {
        semaphore.release();
    }

    @Override
    protected void postChecksCallback(PostCheckResponse response) {

    }

    @Override
    protected void postCheckPostCommitCallback(PostCheckPostCommitResponse response) {

    }
}
