package se.tortevio.infrastructure.basestationprotocol;

import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.infrastructure.basestation.ir.Frame;

/**
 * @description Pricer Basestation temporary holder of response frames.
 *
 */
public class BSResponseTempHolder {

	/**
	 * volatile makes sure other threads see a fully built instance through the unlocked check in
	 * getInstance.
	 */
	protected static volatile BSResponseTempHolder instance = null;
	private PricerBlockingQueue<Frame> queue = null;

	protected BSResponseTempHolder() {
		queue = new PricerBlockingQueue<>("FrameResponseQueueTemp");

	}

	/**
	 * @return a singelton instance
	 */
	public static BSResponseTempHolder getInstance() {

		// The outer check skips the lock once the instance exists. The inner check stops two
		// racing threads from each building one.
		if(instance==null) {
			synchronized (BSResponseTempHolder.class) {
				if (instance == null) {
					instance = new BSResponseTempHolder();
				}
			}
		}
		return instance;

	}

	/**
	 * @return the temporary frame response queue
	 */
	public PricerBlockingQueue<Frame> getQueue() {
		return queue;
	}

}
