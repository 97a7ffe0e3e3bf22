/*
 * Starts ItemDelayedSchedulerImpl on a real SchedulerStoreImpl and hands init one date an hour
 * back and one an hour ahead. It then reads the TIMED_UPDATE Quartz scheduler to see which
 * triggers exist.
 */
package se.tortevio.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.job.scheduler.ScheduledJobFactoryImpl;
import se.tortevio.quartz.SchedulerStoreImpl;
import se.tortevio.quartz.Schedulers;

/**
 * At a start the delayed rows' valid-from dates are handed to init: each future date gets its own
 * trigger at that time, and past dates get none of their own (they share one run at once).
 */
public class ItemDelayedSchedulerImplTest {

	private final SchedulerStoreImpl store = new SchedulerStoreImpl();

	/**
	 * Each test gets a new store, and shutting down its TIMED_UPDATE scheduler afterwards keeps
	 * Quartz threads from outliving the test.
	 */
	@After
	public void shutdown() throws Exception {
		store.getScheduler(Schedulers.TIMED_UPDATE).shutdown();
	}

	@Test
	public void initAtStartSchedulesEachFutureDateAtItsTime() throws Exception {
		ItemDelayedSchedulerImpl itemDelayedScheduler = new ItemDelayedSchedulerImpl(store, new ScheduledJobFactoryImpl());
		Date past = new Date(System.currentTimeMillis() - 3600000);
		Date future = new Date(System.currentTimeMillis() + 3600000);
		itemDelayedScheduler.init(Arrays.asList(past, future));

		Scheduler scheduler = store.getScheduler(Schedulers.TIMED_UPDATE);
		// Triggers are keyed by DateUtil's string form of their date, so the same formatting is
		// needed to find them here.
		Trigger trigger = scheduler.getTrigger(TriggerKey.triggerKey(DateUtil.getDateStringFromDate(future)));
		// Fire times are compared in whole seconds, so a difference below one second between the
		// Date and the stored fire time does not fail the test.
		assertEquals(future.getTime() / 1000, trigger.getNextFireTime().getTime() / 1000);
		assertFalse(scheduler.checkExists(TriggerKey.triggerKey(DateUtil.getDateStringFromDate(past))));
	}
}
