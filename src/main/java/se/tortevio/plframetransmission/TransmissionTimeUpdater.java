/*
 * Runs the consumer loop that drains the transmission-time queue into
 * TransmissionTimeCounterService.updateTransmissionTime. An exception from taking or applying an
 * element is logged with that element, which is still null if take itself failed. The loop then
 * continues, so one bad element does not stop later ones. stop clears the volatile flag when the
 * bean is destroyed, and the loop reads it only before each take.
 */
package se.tortevio.plframetransmission;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TransmissionTimeUpdater implements Runnable {

	private static final Logger logger = LogManager.getLogger(TransmissionTimeUpdater.class);

	private final TransmissionTimeUpdateQueue updateQueue;
	private final TransmissionTimeCounterService counterService;
	private volatile boolean running = true;

	@Autowired
	public TransmissionTimeUpdater(TransmissionTimeUpdateQueue queue, TransmissionTimeCounterService counterService) {
		super();
		this.updateQueue = queue;
		this.counterService = counterService;
	}

	@PreDestroy
	void stop() {
		running = false;
	}

	@Override
	public void run() {

		while (running) {
			TransmissionTimeUpdateQueue.TransmissionTimeUpdateQueueElement element = null;

			try {
				element = updateQueue.take();
				counterService.updateTransmissionTime(element);

			} catch (Exception e) {
				logger.error("L45589 : An exception occurred while trying to update the trx_transmission_time table: {}", element, e);
			}
		}
	}
}
