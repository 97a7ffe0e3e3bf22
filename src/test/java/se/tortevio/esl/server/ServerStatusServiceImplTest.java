/*
 * Sends one request each into a PLRequestQueue and a PLGeneratorQueueImpl that report to the same
 * ServerStatusServiceImpl, then reads their counts after a snapshot. The second test calls
 * updateHistoryPage twice, the second time on another thread, and expects both calls to fail.
 */
package se.tortevio.esl.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.pricerlabel.PLGeneratorQueueImpl;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;

/**
 * The label queues report their lengths to the server status, whose minute snapshot and status
 * page read them back as counts.
 */
public class ServerStatusServiceImplTest {

	@Test
	public void queueLengthsOfTheLabelQueuesShowInTheSnapshotAndTheStatusPage() {
		ServerStatusServiceImpl status = new ServerStatusServiceImpl();
		// The two queues report under different history keys, plRequestCount and
		// plRequestWorkerCount, so one request in each gives 1 in each series.
		new PLRequestQueue(status).enqueue(new PLRequest(PLRequestType.LINK, ValidESLBarcode.createFromSafeSource("A1234567"), TransmissionPriority.Link));
		new PLGeneratorQueueImpl(status).enqueue(new PLRequest(PLRequestType.LINK, ValidESLBarcode.createFromSafeSource("A1234568"), TransmissionPriority.Link));

		// The history is read after snapshot, and only the newest value at the end of each series
		// is checked.
		status.snapshot();
		List<Number> queued = new ArrayList<>(status.getHistory().get("plRequestCount"));
		List<Number> working = new ArrayList<>(status.getHistory().get("plRequestWorkerCount"));
		// The counts come back as Long, so 1L is needed for assertEquals to match.
		assertEquals(1L, queued.get(queued.size() - 1));
		assertEquals(1L, working.get(working.size() - 1));
	}

	/**
	 * A history page fetch that fails (here no application context is set) leaves the page invalid
	 * and the lock free, so the next update, on another thread, fetches again.
	 */
	@Test
	public void aFailedHistoryFetchIsTriedAgainByTheNextUpdate() throws Exception {
		ServerStatusServiceImpl status = new ServerStatusServiceImpl();
		try {
			status.updateHistoryPage();
			fail();
		} catch (RuntimeException e) {
			// The fetch failed.
		}
		try {
			// A lock still held would block another thread, so running there shows it was
			// released; the 10 second limit turns a hang into a TimeoutException that fails the
			// test.
			CompletableFuture.runAsync(status::updateHistoryPage).get(10, TimeUnit.SECONDS);
			// ExecutionException wraps the failure thrown inside runAsync.
			fail();
		} catch (ExecutionException e) {
			// Fetched again, and failed the same way.
		}
	}
}
