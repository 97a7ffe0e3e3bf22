/*
 * A unit of work that a Scheduler can run, possibly repeatedly.
 */
package se.tortevio.pricerlabel.scheduler;

import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public interface ISchedulableTask {
    public void execute() throws TransmissionRequestAddException;
}
