/*
 * Runs one background thread that takes requests from the queue in a loop and hands each to the
 * life-cycle service's cancelRequest. The thread starts after bean construction and stops through
 * an interrupt when the bean is destroyed.
 */
package se.tortevio.pricerlabel;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;

@Service("PLRequestQueueWorker")
public class PLRequestQueueWorker implements Runnable {

	private final PLLifeCycleService lifeCycleService;
	private final PLRequestQueue requestQueue;

	private static final Logger LOGGER = LogManager.getLogger(PLRequestQueueWorker.class);

	private Thread workerThread;

	@Autowired
	public PLRequestQueueWorker(PLLifeCycleService lifeCycleService, PLRequestQueue requestQueue) {
		super();
		this.lifeCycleService = lifeCycleService;
		this.requestQueue = requestQueue;
	}

	@PostConstruct
	public void start() {

		// A repeated start interrupts any earlier thread first, so the old loop exits on its next
		// blocking dequeue.
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}

		workerThread = new Thread(this);
		workerThread.setName("PLRequestQueueWorker");
		workerThread.setPriority(Thread.NORM_PRIORITY);
		workerThread.start();
	}

	/**
	 * stop needs start to have run first, since it interrupts the thread start created.
	 */
	@PreDestroy
	public void stop() {
		// Raise interrupt to get out from blocking queue access.
		workerThread.interrupt();
	}

	@Override
	public void run() {

		// Loops until interrupted; a runtime failure on one request does not end the loop.
		while (true) {
			PLRequest request = null;

			try {
				request = requestQueue.dequeue();

				lifeCycleService.cancelRequest(request);

			} catch (InterruptedException e) {
				LOGGER.info("L44340 : Thread interrupted. Returning.");
				return;
			} catch (RuntimeException e) {
				LOGGER.error("L67397 : PL request processing problem at runtime, id: " + (request != null ? request.getBarcode() : null) + "message: " + e.getMessage(), e);
				// Requests that fail while being handed over are completed as a server failure, so
				// their callbacks still run. When dequeue itself fails there is no request and the
				// error is only logged.
				if (request != null) {
					request.notifyDone(ResultCode.ERROR_SERVER_FAILURE, ESLState.FAILED);
				}
			}

		}

	}

}
