/*
 * Blocking handoff of generator requests: producers enqueue, one consumer takes.
 */
package se.tortevio.pricerlabel;

public interface PLGeneratorQueue {

    void enqueue(PLGeneratorRequest plGeneratorRequest);

    PLGeneratorRequest take() throws InterruptedException;

}
