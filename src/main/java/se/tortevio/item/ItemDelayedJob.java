/*
 * Runs as a Quartz job that applies item property changes whose scheduled time has come, then
 * queues label updates for the labels linked to each changed item. execute fetches the due delayed
 * entries, may queue set-base-page broadcast requests for pending timed updates, and hands the
 * entries to an ItemDelayedUpdater worker thread. The job thread then blocks on semaphore until
 * the worker clears doingItemUpdate in its finally block, so each run finishes its updates before
 * execute returns. The worker can be launched three ways: at once, when a safety timer expires, or
 * through its public execute(). Its started flag lets only the first of these launch it.
 */
package se.tortevio.item;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import lombok.Data;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateInfo;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.broadcast.SetBasePageRequestData;
import se.tortevio.pricerlabel.broadcast.SetBasePageTransmissionMode;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.posttransmission.DisplayUpdateTrackerJob;
import se.tortevio.pricerlabel.request.PLRequestTypeDataSetBasePage;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Component
public class ItemDelayedJob implements Job {

	private static final Logger log = LogManager.getLogger(ItemDelayedJob.class);

	/**
	 * Monitor that the job thread waits on. The worker clears the flag and notifies under this
	 * same lock, so the wakeup cannot slip in between the flag check and the wait.
	 */
	private final Object semaphore = new Object();
	/**
	 * True while a worker thread owns the current batch. It is set by execute and cleared only at
	 * the end of ItemDelayedUpdater.run.
	 */
	private final AtomicBoolean doingItemUpdate = new AtomicBoolean(false);

	final private ItemServiceInternal itemService;
	final private PricerLabelDao plService;
	final private DeviceCapabilityReaderInternal devCap;
	final private PricerLabelServiceInternal plSubsystem;
	final private ItemPropertyServiceInternal itemPropertyService;
	final private DateTimeService dateTimeService;
	final private ESLConfigurationServiceInternal configService;
	final private SystemParameterInternal systemParameter;
	final private TrxGroupService trxGroupService;

	@Autowired
	public ItemDelayedJob(ItemServiceInternal itemService, DeviceCapabilityReaderInternal devCap,
			PricerLabelServiceInternal plSubsystem, PricerLabelDao plService,
			ItemPropertyServiceInternal itemPropertyService, DateTimeService dateTimeService,
			ESLConfigurationServiceInternal configService, SystemParameterInternal systemParameter,
			TrxGroupService trxGroupService) {
		super();
		this.itemService = itemService;
		this.devCap = devCap;
		this.plSubsystem = plSubsystem;
		this.plService = plService;
		this.itemPropertyService = itemPropertyService;
		this.dateTimeService = dateTimeService;
		this.configService = configService;
		this.systemParameter = systemParameter;
		this.trxGroupService = trxGroupService;
	}

	@Override
	public void execute(JobExecutionContext context) {
		try {
			Date d = this.dateTimeService.getCurrentDate();
			// Each map is one delayed entry keyed by property id. An empty list skips the update
			// path and goes straight to the trigger logging.
			List<Map<ItemPropertyName, ItemPropertyValue>> itemDelayed = this.itemService.getItemDelayed(d);
			if (itemDelayed.size() > 0) {
				// Set before the worker can be started, here or by a broadcast request below, so the
				// worker cannot clear the flag before it is set and the loop below waits until the
				// worker is done.
				doingItemUpdate.set(true);
				ItemDelayedUpdater deferredUpdater = new ItemDelayedUpdater(itemService, itemDelayed, configService,
						itemPropertyService, trxGroupService);
				// safety chooses whether the worker waits for the safety timer (true) or starts at
				// once (false). updateExists stops the updater from being attached to more than
				// one broadcast request, or to any of them.
				boolean safety = false;
				boolean updateExists = false;
				if (log.isDebugEnabled()) {
					String itemIds = "More than 20";
					// Ids are joined only for 20 entries or fewer, which keeps the log line short.
					// Entries without an item id are dropped from the list.
					if (itemDelayed.size() <= 20) {
						itemIds = itemDelayed.stream()
								.map(map -> map.get(SystemDefinedItemProperty.ITEMID.getDefaultItemPropertyId()))
								.filter(Objects::nonNull)
								.map(ItemPropertyValue::getValue)
								.collect(Collectors.joining(","));
					}
					log.debug("L67167 : Found delayed items, performing update on #items: {}, items: {}", itemDelayed.size(), itemIds);
				}
				// Broadcasts are only tried when the label data service reports itself available;
				// otherwise safety stays false and the worker starts immediately below.
				if (this.plService.isAvailable()) {
					SetBasePageTransmissionMode setBasePageTransmissionMode = useSetBasePage();
					// In the do-not-broadcast mode no broadcast is queued, safety stays false and
					// the worker starts at once.
					if (setBasePageTransmissionMode != SetBasePageTransmissionMode.OLD_ESL_DO_NOT_BROAD_CAST) {
						safety = true;
						log.debug("L67168 : Found preloaded ESLs.");
						Collection<String> updateIds = this.itemService.getTimedUpdatesForExecution(d);
						// With exactly one due timed update, the updater rides on its request and
						// the safety timer backs it up. With two or more, each gets a broadcast
						// but none carries the updater, and the worker starts immediately. With
						// zero, no request is queued and only the safety timer starts the worker.
						if (updateIds.size() > 1) {
							safety = false;
							updateExists = true;
						}
						for (String updateId : updateIds) {
							PLRequest plReq = new PLRequest(PLRequestType.SETBASEPAGE_BROADCAST,
									TransmissionPriority.BroadcastSetBasepageBatch, EslDisplayType.DM);
							plReq.addCommandData(new SetBasePageRequestData(setBasePageTransmissionMode));
							// Only the first request in the loop can receive the updater, because
							// updateExists is set right after.
							if (!updateExists) {
								plReq.setItemUpdater(deferredUpdater);
								updateExists = true;
							}
							plReq.setName(updateId);
							PLRequestQueue.getInstance().enqueue(plReq);
						}
					}
				} else {
					log.debug("L67169 : Found no preloaded ESLs.");
				}
				// Example: one timed update id gives safety true and calls startSafety. Two ids
				// give safety false and call executeNow, which skips the post-transmission sleep.
				if (!safety) {
					deferredUpdater.executeNow();
				} else {
					deferredUpdater.startSafety();
				}
				synchronized (this.semaphore) {
					log.debug("L67205 : Halting Item Delayed Job until addressed sent.");
					// The loop re-checks the flag after every wakeup. An InterruptedException from
					// wait falls through to the outer catch and is logged.
					while (doingItemUpdate.get()) {
						this.semaphore.wait();
					}
				}
			}
			if(log.isDebugEnabled()){
				// Debug only: reports the next fire time of the trigger at index 1 when the job
				// has more than one trigger.
				List<? extends Trigger> triggersOfJob = context.getScheduler().getTriggersOfJob(ItemDelayedSchedulerImpl.ITEM_DELAYED_JOB_KEY);
				if(triggersOfJob.size() > 1) {
					log.debug("L45488 : ItemDelayedJob next trigger time: {}", triggersOfJob.get(1).getNextFireTime());
				}
			}
		} catch (Exception se) {
			// Exceptions are logged here rather than rethrown to the scheduler.
			log.error("E18233 : Exception in ItemDelayedJob  ", se);
		}
	}

	/**
	 * Inner, non-static class, so run can release the enclosing job's semaphore and
	 * doingItemUpdate. It applies the delayed updates on its own thread. lock and started let
	 * execute, executeNow and the safety timer together start that thread at most once.
	 */
	@Data
	public class ItemDelayedUpdater implements Runnable {
		final private ItemServiceInternal itemService;
		final private List<Map<ItemPropertyName, ItemPropertyValue>> itemDelayed;
		final private ESLConfigurationServiceInternal configService;
		/**
		 * Milliseconds to sleep before applying the updates. It holds the longest screen refresh
		 * time of the preloading-capable types, or 0 once executeNow has run.
		 */
		private int postTransmissionDelayTime;
		final private Object lock = new Object();
		private boolean started = false;
		/**
		 * Timer thread that calls execute when it expires. It is null when no timer was started or
		 * after the timer has fired.
		 */
		private Thread safetyThread;
		final private ItemPropertyServiceInternal itemPropertyService;
		final private TrxGroupService trxGroupService;

		private ItemDelayedUpdater(ItemServiceInternal itemService,
				List<Map<ItemPropertyName, ItemPropertyValue>> itemDelayed, ESLConfigurationServiceInternal configService,
				ItemPropertyServiceInternal itemPropertyService, TrxGroupService trxGroupService) {
			this.itemService = itemService;
			this.itemDelayed = itemDelayed;
			this.configService = configService;
			this.itemPropertyService = itemPropertyService;
			this.trxGroupService = trxGroupService;
			// Example: preloading types with refresh times of 2000 and 5000 ms give 5000. Types
			// without preloading support are ignored, and with no preloading type the delay stays
			// 0.
			int maxTime = 0;
			List<ESLType> types = this.configService.getAllTypes();
			for (ESLType type : types) {
				if(!type.supportsPreloading(null)){
					continue;
				}
				int t = type.getDriver().getScreenRefreshTime();
				if (t > maxTime) {
					maxTime = t;
				}
			}

			this.postTransmissionDelayTime = maxTime;
		}

		private void startSafety() {
			int numOfTrxGroups = this.trxGroupService.getCachedTrxGroups().size();
			// Grows with the cached transmission group count n as 35000 × n ms. For example, 3
			// groups wait 105000 ms, and with no groups the timer fires at once.
			int safetyTime = (numOfTrxGroups * 5 + (numOfTrxGroups * 2)) * 5 * 1000;
			log.debug("L67206 : Starting Item Delayed Safety, sleep time: {} ms.", safetyTime);
			this.safetyThread = new Safety(safetyTime);
			this.safetyThread.start();
		}

		/**
		 * Starts the worker and keeps the full post-transmission delay. Once the worker has
		 * started, later calls do nothing.
		 */
		public void execute() {
			synchronized (this.lock) {
				if (!this.started) {
					log.debug("L67384 : Starting item delayed addressed thread.");
					new Thread(this, "Item Delayed").start();
					this.started = true;
				}
			}
		}

		public void executeNow() {
			synchronized (this.lock) {
				if (!this.started) {
					// Drops the post-transmission sleep; apart from that it starts the worker
					// exactly as execute does.
					this.postTransmissionDelayTime = 0;
					log.debug("L67201 : Starting item delayed addressed thread.");
					new Thread(this, "Item Delayed").start();
					this.started = true;
				}
			}
		}

		@Override
		public void run() {
			// Stops a pending safety timer when another path started the worker. The interrupted
			// timer still calls execute, which then finds started already true.
			if (this.safetyThread != null) {
				this.safetyThread.interrupt();
			}
			try {
				// Let timed update transmission complete
				log.debug("L67202 : Performing post transmission sleep: {} ms. Timed Update.",
						this.postTransmissionDelayTime);
				Thread.sleep(this.postTransmissionDelayTime);
			} catch (InterruptedException e) {
				log.debug("L67181 : Thread interupted.");
			}

			log.debug("L67203 : Initiating addressed set base page request");
			// Shared across all entries, so a label linked to several changed items is queued only
			// once per run.
			HashSet<ValidESLBarcode> processed = new HashSet<>();

			try {
				for (Map<ItemPropertyName, ItemPropertyValue> map : this.itemDelayed) {
					// The item id is read through the ITEMID property id that the property service
					// reports.
					String itemId = map.get(this.itemPropertyService
							.getProperty(SystemDefinedItemProperty.ITEMID).getId()).getValue();
					Item item = null;
					try {
						item = this.itemService.getItem(new ValidItemId(itemId));
					} catch (ItemNotExistException e) {
						// A missing item is passed on as null
					}

					ItemUpdateRequest iur = new ItemUpdateRequest(new ValidItemId(itemId), map);
					String validFrom = null;
					// VALID_FROM is taken out of the request before the update, so it is not
					// passed to updateItem. Its value then identifies the delayed entry to delete.
					ItemPropertyId pId = this.itemPropertyService.getProperty(SystemDefinedItemProperty.VALID_FROM).getId();

					if (iur.containsProperty(pId)) {
						validFrom = iur.removeProperty(pId);
					}
					executeUpdate(iur, item, processed);
					// The entry is deleted even when executeUpdate returned early. Entries without
					// a VALID_FROM value stay stored.
					if (validFrom != null) {
						this.itemService.deleteItemDelayed(itemId, validFrom);
					}
				}
			} finally {
				// Runs after all items are processed, or when processing fails. It is the only place
				// that releases the waiting job thread.
				synchronized (semaphore) {
					log.debug("L67204 : Releasing Item Delayed worker thread");
					doingItemUpdate.set(false);
					semaphore.notifyAll();
				}
			}
		}

		/**
		 * Sleeps for the given milliseconds, then starts the worker through execute. An interrupt
		 * only cuts the sleep short, so execute still runs.
		 */
		private class Safety extends Thread {
			private final int time;

			public Safety(int time) {
				super("Item Delayed safety");
				this.time = time;
			}

			@Override
			public void run() {
				try {
					Thread.sleep(this.time);
				} catch (InterruptedException e) {
				}
				safetyThread = null;
				execute();
			}

		}
	}

	/**
	 * Security level below 1 gives NORMAL_SET_BASE_PAGE. At level 1 or above, timed update busters
	 * reported by PLDBManager give OLD_ESL_DO_NOT_BROAD_CAST, and otherwise the mode is
	 * SECURITY_SET_TEMP_PAGE.
	 */
	private SetBasePageTransmissionMode useSetBasePage() {
		if(systemParameter.getInt(SystemParameters.ESL_SECURITY_LEVEL) < 1){
			return SetBasePageTransmissionMode.NORMAL_SET_BASE_PAGE;
		}
		if (PLDBManager.getInstance().hasTimedUpdateBusters()) {
			return SetBasePageTransmissionMode.OLD_ESL_DO_NOT_BROAD_CAST;
		}
		return SetBasePageTransmissionMode.SECURITY_SET_TEMP_PAGE;
	}

	/**
	 * Applies one item update, then queues one request for each linked label that is not yet in
	 * processed; a null processed set turns that check off. Update exceptions return without
	 * queuing anything, and an unchanged item, or one with no links, queues nothing.
	 */
	private void executeUpdate(ItemUpdateRequest iur, Item item, Set<ValidESLBarcode> processed) {
		Collection<MultiLink> ls;
		ItemUpdateInfo itemUpdateInfo;
		try {
			itemUpdateInfo = this.itemService.updateItem(iur, item, null);
		} catch (ItemException | ItemSicException | ItemSicIdExistsAsItemException | ItemNameException e1) {
			return;
		}
		if (itemUpdateInfo.isItemChanged()) {
			ls = this.plSubsystem.getMultiLinks(iur.getItemId());
			if (ls.isEmpty()) {
				return;
			}
			for (MultiLink lnk : ls) {
				ValidESLBarcode barCode = lnk.getBarcode();
				if (processed != null) {
					if (processed.contains(barCode)) {
						continue;
					}
					processed.add(barCode);
				}
				TransmissionPriority tp = TransmissionPriority.UpdateBatch;
				PLRequestType prequestType = PLRequestType.UPDATE;
				// Labels with page switching get the alternate price page through an addressed
				// set-base-page request, plus a job that tracks the display update. Other labels
				// get a plain UPDATE at update batch priority.
				if (this.devCap.hasFeature(EslFeature.PAGE_SWITCHING, barCode)) {
					// Update to alternate image
					prequestType = PLRequestType.SETBASEPAGE_ALTERNATE_PRICE_PAGE;
					tp = TransmissionPriority.AddressedSetBasepageBatch;
				}
				PLRequest plReq = new PLRequest(prequestType, barCode, tp);
				plReq.setConfigId(lnk.getConfigId());
				// The request is flagged with whether the update changed the price.
				plReq.setTransmitted(itemUpdateInfo.isPriceChanged());
				if (prequestType == PLRequestType.SETBASEPAGE_ALTERNATE_PRICE_PAGE) {
					plReq.addCommandData(new PLRequestTypeDataSetBasePage(true));
					plReq.addPostTransmissionJob(new DisplayUpdateTrackerJob(barCode));
				}

				PLRequestQueue.getInstance().enqueue(plReq);
			}
		}
	}
}
