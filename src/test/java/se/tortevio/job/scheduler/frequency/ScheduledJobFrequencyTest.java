/*
 * Builds the Quartz trigger for a RemoteScheduledJob through ScheduledJob.getScheduledJob and
 * checks its start time and next fire times for the interval, once, daily, weekly and monthly
 * frequencies. The interval and once cases use the clock and check times relative to now. The
 * others use fixed dates far enough ahead to stay in the future.
 */
package se.tortevio.job.scheduler.frequency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.quartz.Trigger;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.Frequency;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyDaily;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyInterval;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyMonthly;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyOnce;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyWeekly;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

/**
 * The Quartz trigger that each frequency of a scheduled job gives, as JobSchedulerImpl builds it.
 */
public class ScheduledJobFrequencyTest {

	/**
	 * Only the start date and the frequency vary; the job id, name, job type and all remaining
	 * arguments are the same in every case.
	 */
	private static Trigger trigger(Date start, Frequency frequency) {
		return ScheduledJob.getScheduledJob(new RemoteScheduledJob(1, "job", "PurgeData", true, start, frequency, null, null, null, null,
				false)).getTrigger();
	}

	/**
	 * The month is zero-based like Calendar's constants, and the time is taken in the JVM's
	 * default time zone.
	 */
	private static Date date(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute).getTime();
	}

	@Test
	public void intervalStartedInThePastFiresNextInStepWithItsStart() {
		long now = System.currentTimeMillis();
		// Start is 47 minutes and 1 second ago. With a 15-minute interval, the steps +15, +30 and
		// +45 are past and +60 is the first in the future, so the trigger starts at start + 60 and
		// next fires at start + 75.
		Date start = new Date(now - 47 * 60000L - 1000);

		Trigger trigger = trigger(start, new FrequencyInterval(15));

		assertEquals(start.getTime() + 60 * 60000L, trigger.getStartTime().getTime());
		assertEquals(start.getTime() + 75 * 60000L, trigger.getFireTimeAfter(trigger.getStartTime()).getTime());
	}

	@Test
	public void onceInThePastFiresNowAndDailyRepeatsEveryDay() {
		Date past = new Date(System.currentTimeMillis() - 3600000L);
		// A once job with a past start is given a later start time rather than dropped.
		assertTrue(trigger(past, new FrequencyOnce()).getStartTime().getTime() > past.getTime());

		Date start = date(2030, Calendar.MARCH, 3, 8, 30);
		Trigger daily = trigger(start, new FrequencyDaily());
		assertEquals(start, daily.getStartTime());
		assertEquals(date(2030, Calendar.MARCH, 4, 8, 30), daily.getFireTimeAfter(start));
	}

	@Test
	public void weeklyAndMonthlyFireOnTheirDaysAtTheStartTimeOfDay() {
		// 7 January 2030 is a Monday; Quartz counts Sunday as 1.
		Date start = date(2030, Calendar.JANUARY, 7, 8, 30);

		// Days 2 and 4 in Quartz numbering are Monday and Wednesday, so after a Monday start the
		// next fire is two days later at the same time of day.
		Trigger weekly = trigger(start, new FrequencyWeekly(new Integer[] { 2, 4 }));
		assertEquals(date(2030, Calendar.JANUARY, 9, 8, 30), weekly.getFireTimeAfter(start));

		// Month days are given as strings; after the 7th the next listed day is the 15th, and
		// after the 15th it wraps to the 1st of the next month.
		Trigger monthly = trigger(start, new FrequencyMonthly(new String[] { "1", "15" }));
		assertEquals(date(2030, Calendar.JANUARY, 15, 8, 30), monthly.getFireTimeAfter(start));
		assertEquals(date(2030, Calendar.FEBRUARY, 1, 8, 30), monthly.getFireTimeAfter(date(2030, Calendar.JANUARY, 15, 8, 30)));
	}
}
