/*
 * Runs a background loop that every 30 seconds checks each registered poster's last contact time,
 * taken from PosterTimestampCache. Whenever a poster's alive state changes, or it has just been
 * registered, it queues a state-only update request with OK or FAILED. Registration, removal and
 * the check are all synchronized on this object, so they never run at the same time.
 */
package se.tortevio.poster;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataPosterStateUpdate;

public class PosterStatusThread implements Runnable
{

	private static final Logger log = LogManager.getLogger(PosterStatusThread.class);
	/**
	 * The 30000 ms value is both the sleep between passes and the age limit for counting a
	 * poster's last contact as alive.
	 */
	private long delay = 1000 * 30;

	// Equality is by barcode only
	private static @Data @EqualsAndHashCode(exclude = "state") @AllArgsConstructor class PosterStatus
	{
		private ValidESLBarcode barcode;
		private ESLState state;
	};

	/**
	 * Keyed by barcode, holding the last state sent for each poster; it is only read or changed
	 * inside synchronized methods.
	 */
	private final Map<ValidESLBarcode, PosterStatus> posterIds = new HashMap<>();
	@Autowired ServerAlertServiceInternal alertService;



	/**
	 * Each call starts a further thread running the same endless loop.
	 */
	public void init()
	{
		new Thread(this, "PosterStatus").start();
	}



	@Override
	public void run()
	{
		// The loop never ends. Failures and interrupts are logged, and the next pass still
		// follows.
		while (true)
		{
			try
			{
				updatePosterStatus();
			}
			catch (Exception e)
			{
				log.error("E70124 : Exception when running poster status job.", e);
			}
			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException e)
			{
				log.debug("D70125 : Sleep was interrupted.", e);
			}
		}
	}



	public synchronized void registerPoster(ValidESLBarcode key)
	{
		// Registering a barcode again replaces its entry, so its state resets and an update is
		// sent on the next pass.
		posterIds.put(key, new PosterStatus(key, ESLState.WAITING_FOR_UPDATE));
	}



	public synchronized void unregisterPoster(ValidESLBarcode key)
	{
		posterIds.remove(key);
	}



	private synchronized void updatePosterStatus()
	{
		for (Map.Entry<ValidESLBarcode, PosterStatus> idEntries : posterIds.entrySet())
		{
			Date lastContact = PosterTimestampCache.getLastContact(idEntries.getKey());
			// A poster with no recorded contact gets the epoch as its last contact, so it counts
			// as not alive.
			boolean isAlive = ((System.currentTimeMillis() - lastContact.getTime()) < delay);
			// Example: a poster in state OK with its last contact 45 s ago is not alive, which no
			// longer matches OK, so FAILED is queued. A FAILED poster that is still silent queues
			// nothing.
			if (idEntries.getValue().getState() == ESLState.WAITING_FOR_UPDATE || isAlive != (idEntries.getValue().getState() == ESLState.OK))
			{
				ESLState state = isAlive ? ESLState.OK : ESLState.FAILED;
				PLRequest req = new PLRequest(PLRequestType.UPDATE_STATE_ONLY, idEntries.getKey(), TransmissionPriority.UpdateBatch);
				req.addCommandData(new PLRequestTypeDataPosterStateUpdate(state));
				idEntries.getValue().setState(state);
				PLRequestQueue.getInstance().enqueue(req);
			}
		}
	}
}
