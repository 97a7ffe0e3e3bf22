/*
 * Boots a server with the default driver signature setting and schedules a one-off GenerateReport
 * job through the job scheduler of PublicServices. The job is found by its unique name to get its
 * id. The history is then polled once a second for a record with that id, and the saved PDF is
 * checked in a temporary folder. The job is removed in finally, so a failed run does not leave it
 * scheduled.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyOnce;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.jobs.GenerateReport;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.log.LogService;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does, then schedules a job as the web applications do, through
 * the job scheduler of PublicServices: a report job that runs once, at once, and saves the shipped
 * system status report in a folder. The job types are listed although the shipped ESL type has no
 * loaded driver.
 */
public class ScheduledJobIT {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onceJobRunsAndSavesItsReport() throws Exception {
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		// As on a new install: the shipped unsigned driver is not loaded, its ESL type stays without one.
		ctx.getBean(SystemParameterInternal.class).update(SystemParameters.DRIVER_SIGNATURE_DN,
				(String) SystemParameters.DRIVER_SIGNATURE_DN.getDefaultValue());
		ctx.getBean(BootStrap.class).bootStrapServer();
		JobScheduler jobScheduler = ctx.getBean(PublicServices.class).getJobScheduler();
		// Every SchedulableJobType must be offered, even though the ESL type has no loaded driver.
		assertEquals(SchedulableJobType.values().length, jobScheduler.getAllSchedulableJobs().size());

		File target = folder.newFolder("reports");
		Map<String, String> parameters = new HashMap<>();
		// The report type and the target folder go to the job as string parameters, under keys
		// that GenerateReport defines.
		parameters.put(GenerateReport.PARAMETER_KEY_REPORT_TYPE, "CreateSystemStatusReport");
		parameters.put(GenerateReport.PARAMETER_KEY_PATH, target.getAbsolutePath());
		// A millisecond suffix keeps the job name unique, which the id lookup below depends on.
		String name = "report-it-" + System.currentTimeMillis();
		assertTrue(jobScheduler.scheduleJob(new RemoteScheduledJob(null, name, SchedulableJobType.GenerateReport.name(), true, null,
				new FrequencyOnce(), null, parameters, null, null, false)));
		Integer id = jobScheduler.getAllScheduledJobs().stream().filter(j -> name.equals(j.getName())).findFirst().get().getId();

		try {
			RemoteScheduledJobRecord record = null;
			// Up to 60 polls a second apart; if no record shows up, record stays null and the next
			// line fails with a NullPointerException.
			for (int i = 0; i < 60 && record == null; i++) {
				Thread.sleep(1000);
				record = jobScheduler.getScheduledJobHistory().stream().filter(r -> id.equals(r.getScheduledJobId())).findFirst().orElse(null);
			}
			assertEquals("SUCCEEDED", record.getStatus());
			String[] saved = target.list();
			assertEquals(1, saved.length);
			assertTrue(saved[0], saved[0].startsWith("SYSTEM_STATUS_REPORT_") && saved[0].endsWith(".pdf"));
		} finally {
			jobScheduler.removeScheduledJob(id);
		}
	}
}
