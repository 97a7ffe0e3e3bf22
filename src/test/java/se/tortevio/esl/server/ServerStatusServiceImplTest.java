package se.tortevio.esl.server;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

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
		new PLRequestQueue(status).enqueue(new PLRequest(PLRequestType.LINK, ValidESLBarcode.createFromSafeSource("A1234567"), TransmissionPriority.Link));
		new PLGeneratorQueueImpl(status).enqueue(new PLRequest(PLRequestType.LINK, ValidESLBarcode.createFromSafeSource("A1234568"), TransmissionPriority.Link));

		status.snapshot();
		List<Number> queued = new ArrayList<>(status.getHistory().get("plRequestCount"));
		List<Number> working = new ArrayList<>(status.getHistory().get("plRequestWorkerCount"));
		assertEquals(1L, queued.get(queued.size() - 1));
		assertEquals(1L, working.get(working.size() - 1));
	}
}
