/*
 * Holds pending print work as a queue of request lists. A single request is wrapped in a
 * one-element list, and the dispatcher takes one whole list per waitForElement call.
 */
package se.tortevio.printstickers;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Service;

import se.tortevio.commons.concurrent.PricerBlockingQueue;

@Service("PrintQueue")
public class PrintQueue {
	private PricerBlockingQueue<List<OverlayPrintRequest>> stickersQueue;

	public PrintQueue() {
		this.stickersQueue = new PricerBlockingQueue<>("StickerListsRequestQueue");
	}

	public void add(List<OverlayPrintRequest> stickers) {
		stickersQueue.add(stickers);
	}

	public void add(OverlayPrintRequest t) {
		List<OverlayPrintRequest> printRequests = new LinkedList<OverlayPrintRequest>();
		printRequests.add(t);
		stickersQueue.add(printRequests);
	}

	public List<OverlayPrintRequest> waitForElement() {
		return stickersQueue.waitForElement();
	}
}
