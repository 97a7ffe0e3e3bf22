/*
 * A blocking priority queue of requests shared between producers and one consumer. enqueue files
 * each request under a priority bucket, publishes the queue length and releases a semaphore
 * permit. dequeue waits for a permit and then takes the oldest request from the first non-empty
 * bucket in enum order. Every change to the buckets happens while holding the multimap's lock.
 */
package se.tortevio.pricerlabel;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequestQueue;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.esl.server.ServerStatusServiceInternal;

@Service("PLRequestQueue")
public class PLRequestQueue implements GeneratesDiagnosticsInfo {

	private static final Logger LOGGER = LogManager.getLogger(PLRequestQueue.class);

	public static PLRequestQueue getInstance() {
		return PricerApplicationContextHolder.getBean(PLRequestQueue.class);
	}

	private final ServerStatusServiceInternal statusService;

	/**
	 * LinkedListMultimap keeps insertion order within each key, which gives FIFO order inside a
	 * priority bucket.
	 */
	private final Multimap<TransmissionPriority, PLRequest> priorityQueue = LinkedListMultimap.create();
	/**
	 * The permit count tracks the number of queued requests, so dequeue blocks while the queue is
	 * empty.
	 */
	private final Semaphore requestAvailable = new Semaphore(0);

	@Autowired
	public PLRequestQueue(ServerStatusServiceInternal statusService) {
		super();
		this.statusService = statusService;
	}

	public void enqueue(PLRequest request) {
		synchronized (priorityQueue) {
			TransmissionPriority prio = request.getRequest().getPriority();
			// Only the bucket is changed; the request keeps its own priority, which the log line
			// below still shows.
			if (!prio.isRealTime()) { // Non-real-time requests are queued at Update priority.
				prio = TransmissionPriority.Update;
			}
			priorityQueue.put(prio, request);

			// The published length is the total across all buckets.
			statusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.QUEUE_LENGTH, (long) priorityQueue.size());

			LOGGER.debug("L44338 : {} Adding PLRequestType: {} of prio {} in queue, PLRequest id: {}. Size now: {}"
					, request.getRequest()::getBarcode, request.getRequest()::getRequestType, request.getRequest()::getPriority, request.getRequest()::getRequestId, priorityQueue::size);
		}
		// Released after the lock is left, so a woken consumer can take the lock at once; the
		// entry is already in the map when the permit appears.
		requestAvailable.release();
	}

	public PLRequest dequeue() throws InterruptedException {
		// Blocks until a request is available; an interrupt ends the wait with
		// InterruptedException.
		requestAvailable.acquire();

		synchronized (priorityQueue) {
			// values() returns constants in declaration order, so earlier constants are served
			// first. For example, two requests in the same bucket come out in the order they were
			// added.
			for (TransmissionPriority prio : TransmissionPriority.values()) {
				final Collection<PLRequest> requests = priorityQueue.get(prio);
				if (!requests.isEmpty()) {
					final Iterator<PLRequest> iterator = requests.iterator();
					PLRequest result = iterator.next();
					iterator.remove();
					statusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.QUEUE_LENGTH, (long) priorityQueue.size());
					LOGGER.debug("L44339 : {} Getting request of prio {} from queue, PLRequest id: {}. Size now: {}", result.getBarcode(), result.getRequest().getPriority(),
							result.getRequest().getRequestId(), priorityQueue.size());
					return result;
				}
			}
			// Reached only if permits and queued entries disagree, because each taken permit
			// matches one entry added by enqueue.
			throw new NoSuchElementException();
		}
	}

	@Override
	public void addDiagnosticsInfo(DiagnosticsInfo info) {
		try {
			// The semaphore's identity hash lets diagnostics tell queue instances apart.
			final DiagnosticsInfoPLRequestQueue diagQueue = new DiagnosticsInfoPLRequestQueue(System.identityHashCode(requestAvailable));
			for (TransmissionPriority prio : TransmissionPriority.values()) {
				// Empty buckets are left out of the diagnostics.
				final List<DiagnosticsInfoPLRequest> collect = priorityQueue.get(prio).stream().map(PLRequest::getDiagnosticsInfo).collect(Collectors.toList());
				if (!collect.isEmpty()) {
					diagQueue.addPrioData(prio, collect);
				}
			}
			info.setRequestQueue(diagQueue);
		} catch (RuntimeException e) {
			info.setRequestQueue(new DiagnosticsInfoPLRequestQueue(ExceptionUtils.getFullStackTrace(e)));
		}
	}

}
