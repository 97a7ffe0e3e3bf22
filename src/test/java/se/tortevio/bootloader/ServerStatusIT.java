/*
 * Boots one shared server and checks the status counters, the license alert, the diagnostics
 * archive and two one-off jobs, through PublicServices and a few repositories. The status test
 * compares the label counts on the status page, writes a counter and reads it back from its
 * repository, and makes one diagnostics file. The job test fills the backup folder with as many
 * fake old backups as are kept and saves an old print batch. It then runs BackupData and PurgeData
 * in that order through runOnce, and checks that the oldest backup is gone, the new one holds a
 * database script and the batch was deleted.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyOnce;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.pojo.general.BasicServerStatus;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.jobs.PurgeData;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.repositories.PrintBatchRepository;
import se.tortevio.jpa.repositories.ServerStatusRepository;
import se.tortevio.log.LogService;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does, then reads the server status and the alerts and collects
 * the diagnostics as the web applications do, through PublicServices. A BackupData and a
 * PurgeData job run once: the backup PRC lands beside the configured backup file, the oldest
 * backups beyond the number kept go, and old print batches are deleted.
 */
public class ServerStatusIT {

	private static AnnotationConfigApplicationContext ctx;
	private static PublicServices services;

	@BeforeClass
	public static void bootServer() throws Exception {
		new LogService().initialize();
		ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		// Unlike the other boot tests, this one leaves the driver signature parameter as stored.
		ctx.getBean(BootStrap.class).bootStrapServer();
		services = ctx.getBean(PublicServices.class);
	}

	@Test
	public void statusPageAlertsAndDiagnostics() throws Exception {
		BasicServerStatus basic = services.getBasicServerStatusService().getBasicServerStatus();
		// The status of back office 0; its PL entry maps counter names to label counts.
		Map<String, Object> pl = services.getServerStatusService().getBackOfficeStatus(0).getStatus().get("PL");
		// Every label holds one state and one battery state, so both counts of the status page agree.
		long states = sum(pl, "stateOk", "stateWfu", "stateRoaming", "stateFail");
		assertEquals(states, sum(pl, "batteryOk", "batteryLow", "batteryUnknown"));
		// Labels counted by state may be more than the linked ones, but never fewer.
		assertTrue(states >= basic.getNumberOfAllLinked());
		// The counters are saved every five minutes and read back at the next start.
		ServerStatusServiceInternal status = ctx.getBean(ServerStatusServiceInternal.class);
		// persist writes the current values to the repository, where the value is read back as the
		// string 42.
		status.setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED, 42L);
		status.persist();
		assertEquals("42", ctx.getBean(ServerStatusRepository.class)
				.findOneBySubsystemAndKey(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED).getValue());
		// The default licence holds no valid key, so the unlicensed alert is active.
		assertTrue(services.getAlertService().getServerAlerts().stream().anyMatch(a -> a.getName() == AlertName.License));

		// Diagnostics go to diagnostics_info under the working directory; the count taken first
		// allows for files from earlier runs.
		File folder = new File("diagnostics_info");
		File[] before = folder.listFiles();
		services.getDiagnosticsService().generateTransmissionDiagnostics();
		File[] files = folder.listFiles((d, name) -> name.endsWith(".diz"));
		// listFiles gives null when the folder does not exist yet, which counts as 0; exactly one
		// new .diz file must appear.
		assertEquals((before == null ? 0 : before.length) + 1, files.length);
		// Newest first, so files[0] is the file just made.
		Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		// The .diz file is gzip-compressed JSON that must hold licenseInfo and stacktraces.
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(files[0]))) {
			String json = IOUtils.toString(in, StandardCharsets.UTF_8);
			assertTrue(json.contains("\"licenseInfo\"") && json.contains("\"stacktraces\""));
		}
		// Deleted so the folder is back to its earlier count for the next run.
		files[0].delete();
	}

	@Test
	public void backupJobKeepsTheNewestBackupsAndPurgeJobDeletesOldPrintBatches() throws Exception {
		// The backup folder and the number of backups kept both come from the database
		// configuration.
		File backupFolder = new File(DBConfigController.getSingleton().getDatabaseBackUpDir());
		int kept = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getNumberOfBackupsSaved();
		backupFolder.mkdirs();
		File oldest = null;
		// Makes as many fake backups as are kept; file i gets modification time 1000·(kept − i)
		// ms, so the last one made is the oldest, e.g. with kept = 3 the files ending 0, 1 and 2
		// get 3000, 2000 and 1000.
		for (int i = 0; i < kept; i++) {
			oldest = new File(backupFolder, "database-2000010" + i + "_000000.prc");
			oldest.createNewFile();
			oldest.setLastModified(1000L * (kept - i));
		}
		PrintBatchRepository batches = ctx.getBean(PrintBatchRepository.class);
		// A print batch dated at epoch 0, old enough for PurgeData to delete.
		PrintBatchInfo old = batches.save(new PrintBatchInfo(0, "ServerStatusIT", new Date(0), null, 1, null));

		Map<String, String> purge = Collections.singletonMap(PurgeData.PARAMETER_KEY_TYPE, PurgeData.PARAMETER_KEY_TYPE_VALUE_OVERLAY);
		// BackupData runs before PurgeData, and each call waits for its own job record.
		assertEquals("SUCCEEDED", runOnce(SchedulableJobType.BackupData, new HashMap<>()));
		assertEquals("SUCCEEDED", runOnce(SchedulableJobType.PurgeData, purge));

		File[] backups = backupFolder.listFiles((d, name) -> name.startsWith("database"));
		// The new backup pushed the count past kept, so the oldest fake one must have been deleted
		// to bring it back to kept.
		assertEquals(kept, backups.length);
		assertFalse(oldest.exists());
		Arrays.sort(backups, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		// The newest file is the new PRC, read as a jar archive that must hold the database
		// script.
		try (JarFile prc = new JarFile(backups[0])) {
			assertNotNull(prc.getJarEntry("Database Scripts/database.sql"));
		}
		// The new backup and the fake ones, picked out by their name prefix, are deleted so later
		// runs start from the same folder.
		backups[0].delete();
		for (File backup : backups) {
			if (backup.getName().startsWith("database-2000")) {
				backup.delete();
			}
		}
		assertFalse(batches.exists(old.getBatchID()));
	}

	/**
	 * Adds up the named counters of a status map; a missing key fails with a NullPointerException.
	 */
	private static long sum(Map<String, Object> counts, String... keys) {
		long sum = 0;
		for (String key : keys) {
			sum += ((Number) counts.get(key)).longValue();
		}
		return sum;
	}

	/**
	 * Schedules a job of the given type to run once, waits up to 120 polls a second apart for its
	 * history record and returns the record's status; the job is removed in finally.
	 */
	private static String runOnce(SchedulableJobType type, Map<String, String> parameters) throws Exception {
		JobScheduler jobScheduler = services.getJobScheduler();
		// The type name plus milliseconds makes the name unique, so the lookup below finds only
		// this job.
		String name = "status-it-" + type + System.currentTimeMillis();
		assertTrue(jobScheduler.scheduleJob(new RemoteScheduledJob(null, name, type.name(), true, null,
				new FrequencyOnce(), null, parameters, null, null, false)));
		Integer id = jobScheduler.getAllScheduledJobs().stream().filter(j -> name.equals(j.getName())).findFirst().get().getId();
		try {
			RemoteScheduledJobRecord record = null;
			for (int i = 0; i < 120 && record == null; i++) {
				Thread.sleep(1000);
				record = jobScheduler.getScheduledJobHistory().stream().filter(r -> id.equals(r.getScheduledJobId())).findFirst().orElse(null);
			}
			return record.getStatus();
		} finally {
			jobScheduler.removeScheduledJob(id);
		}
	}
}
