/*
 * Boots one server for the class with the drop folder and BasestationStandIn, and links two
 * graphic labels to items DM16A and DM16B via PFI messages. Each test reads the shared static
 * state. Test order is not fixed, so each test waits through waitFor for the label state it needs
 * instead of assuming it. pfi drops a message and returns its result file, and preview renders the
 * label page that the server would send. runJob schedules a one-off job and returns its final
 * status.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.aop.framework.Advised;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.jpa.entity.storeinformation.StoreBusinessHours;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyOnce;
import se.tortevio.log.LogService;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveJob;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.storeinformation.StoreInformationService;
import se.tortevio.stubs.basestation.BasestationStandIn;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does, with the shipped unsigned drivers and the drop folder,
 * against the basestation stand-in, and links two items to two labels of the shipped graphic
 * type 1600 with a PFI TARGETLINK, as a back office does. Each page is drawn from its item and
 * sent; the label image preview of PublicServices shows it. Calls that are licensed start one
 * step behind the licence check.
 */
public class GraphicLabelIT {

	/**
	 * Holds the PFI data and message files for the whole class; every pfi call takes fresh names
	 * from it.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static AnnotationConfigApplicationContext ctx;
	private static BasestationStandIn basestation;
	private static File messages;
	private static PricerPublicAPI_5_0 api;
	private static ValidESLBarcode apples;
	private static ValidESLBarcode pears;
	/**
	 * The TARGETLINK result from setup, kept so a test can check the code of each link row.
	 */
	private static String linkResult;

	@BeforeClass
	public static void linkTwoLabels() throws Exception {
		new LogService().initialize();
		ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		SystemParameterInternal parameters = ctx.getBean(SystemParameterInternal.class);
		// Set before loadConfiguration and the boot, which read them.
		parameters.update(SystemParameters.DRIVER_SIGNATURE_DN, "nocert");
		parameters.update(SystemParameters.DROP_FOLDER_ACTIVE, "true");
		parameters.update(SystemParameters.DROP_FOLDER_SCAN_INTERVAL, "1");
		messages = new File(parameters.getString(SystemParameters.MESSAGE_FILE_PATH));
		// The message folder is created here because the server expects it to exist before it
		// starts.
		messages.mkdirs();
		ctx.getBean(PfiConfigurationService.class).loadConfiguration();
		BootStrap bootStrap = ctx.getBean(BootStrap.class);
		bootStrap.bootStrapServer();
		api = BootStrapIT.publicApi50(bootStrap);

		// Closed in stopBasestation after the last test.
		basestation = LinkItemToLabelIT.startBasestationBS1(ctx);

		// Seconds since the epoch make both barcodes new on each run; the two labels differ by
		// one.
		long id = System.currentTimeMillis() / 1000;
		apples = ValidESLBarcode.createFromSafeSource("A1600" + id);
		pears = ValidESLBarcode.createFromSafeSource("A1600" + (id + 1));
		pfi("UPDATE", "0001 DM16A 1 0 -Apples- 100 0 -12.50-,\n0001 DM16B 1 0 -Pears- 100 0 -3.99-,\n");
		// The third row links DM16B to an "A9999" barcode as well, which the test expects to be
		// refused with E37.
		linkResult = pfi("TARGETLINK", link("DM16A", apples.getBarcode()) + link("DM16B", pears.getBarcode()) + link("DM16B", "A9999" + id));
		// Both previews must exist before any test runs, so each test starts with both pages
		// drawn.
		waitFor(() -> preview(apples) != null && preview(pears) != null, 120);
	}

	@AfterClass
	public static void stopBasestation() throws Exception {
		basestation.close();
	}

	@Test
	public void linkedPagesAreDrawnFromTheirItemsAndAnUpdateRedrawsThem() throws Exception {
		waitFor(() -> state(apples) == ESLState.OK.getId() && state(pears) == ESLState.OK.getId(), 120);
		// A label of a type without a driver is refused: semantic error.
		assertTrue(linkResult, linkResult.contains("DM16AE00") && linkResult.contains("DM16BE00") && linkResult.contains("DM16BE37"));
		BufferedImage page = preview(apples);
		assertNotNull(page);
		assertEquals(208, page.getWidth());
		assertEquals(112, page.getHeight());
		// The two pages differ pixel for pixel, showing each was drawn from its own item.
		assertFalse(Arrays.equals(pixels(page), pixels(preview(pears))));

		// Only DM16A is updated; the wait holds until its preview differs from the page captured
		// before the update.
		pfi("UPDATE", "0001 DM16A 100 0 -99.90-,\n");
		waitFor(() -> preview(apples) != null && !Arrays.equals(pixels(page), pixels(preview(apples))), 120);
	}

	@Test
	public void imagesPostedOrDroppedForAnItemEndOnItsLabelsPage() throws Exception {
		// Only the image size differs between the two calls; the 10×10 image matches no item
		// property.
		assertEquals("NO_MATCHING_ITEM_PROPERTY", api.postImage("DM16B", (byte) 1, png(10, 10), 0, null));
		assertEquals("SUCCESS", api.postImage("DM16B", (byte) 1, png(64, 64), 0, null));
		waitFor(() -> black(preview(pears)), 120);

		File drop = new File(ctx.getBean(SystemParameterInternal.class).getString(SystemParameters.DROP_FOLDER_LOCATION));
		// Named item, page and letter as the drop folder expects; the image is the same all-black
		// 64×64 PNG.
		Files.write(new File(drop, "DM16A_1a.png").toPath(), png(64, 64));
		waitFor(() -> black(preview(apples)), 120);
	}

	@Test
	public void flashLedIsLicensedAndBehindItsCheckSendsTheLedCommand() throws Exception {
		String result = pfi("LED", "0001 DM16A 9 0 -" + apples.getBarcode() + "- 19 0 -10-,\n");
		// The licensed PFI LED command is refused with E81 for DM16A.
		assertTrue(result, result.contains("DM16AE81"));

		// Advised.getTargetSource().getTarget() gives the object behind the Spring proxy, so these
		// calls skip the proxy's advice, where the licence check sits.
		PricerLabelServiceInternal labels = (PricerLabelServiceInternal) ((Advised) ctx.getBean(PricerLabelServiceInternal.class))
				.getTargetSource().getTarget();
		PricerLabelTimelineService timeline = ctx.getBean(PricerLabelTimelineService.class);
		assertEquals("SUCCESS", labels.flashLedOn(apples.getBarcode(), 10, false, false).name());
		// A weak flash start counted in the label's timeline stats shows that the LED command
		// reached the label.
		waitFor(() -> timeline.getLatestTimelineStats(apples).map(s -> s.getTotalWeakFlashStarts() > 0).orElse(false), 120);
		assertEquals("SUCCESS", labels.flashLedOff(apples.getBarcode(), false).name());

		// The keep-alive broadcast goes out within the store's business hours only.
		StoreInformationService storeInformation = ctx.getBean(PublicServices.class).getStoreInformationService();
		StoreInformation store = storeInformation.getStoreInformation();
		// Every day from 00:30 to 23:59:59, so the broadcast falls inside business hours only when
		// the test runs after 00:30.
		store.setBusinessHours(Arrays.stream(StoreBusinessHours.Day.values())
				.map(day -> new StoreBusinessHours(null, day, LocalTime.of(0, 30), LocalTime.of(23, 59, 59))).collect(Collectors.toList()));
		storeInformation.saveStoreInformation(store);
		FlashLedKeepAliveService keepAlive = ctx.getBean(FlashLedKeepAliveService.class);
		// Registered for one hour from now.
		assertTrue(keepAlive.register(pears, System.currentTimeMillis() + 3600000, TransmissionPriority.Update, null, false));
		long starts = timeline.getLatestTimelineStats(pears).map(s -> s.getTotalWeakFlashStarts()).orElse(0L);
		// The job is run directly instead of scheduled, and the next line reads the stats as soon
		// as it returns.
		new FlashLedKeepAliveJob().execute(null);
		assertTrue(timeline.getLatestTimelineStats(pears).get().getTotalWeakFlashStarts() > starts);
	}

	@Test
	public void displayModuleJobsRunAgainstTheLabels() throws Exception {
		Object shown = persistent("LAST_DISPLAY_UPDATE", apples);
		// Sleeping over a second keeps a new timestamp from equalling the old one if the column
		// holds whole seconds.
		Thread.sleep(1100);
		assertEquals("SUCCEEDED", runJob(SchedulableJobType.RefreshDMScreen));
		assertNotEquals(shown, persistent("LAST_DISPLAY_UPDATE", apples));

		// The stand-in's labels run firmware 0x1200; the driver holds 0x1330 for hardware revision 1.
		PricerLabelPersistentPropertiesService properties = ctx.getBean(PricerLabelPersistentPropertiesService.class);
		assertEquals("SUCCEEDED", runJob(SchedulableJobType.CheckFirmwareDM));
		// The job only reads the firmware state, so this waits until all three values are stored
		// for pears.
		waitFor(() -> properties.getFirmwareVersion(pears) == 0x1200 && properties.getFirmwareState(pears) == FirmwareState.NOTOK
				&& properties.getHardwareRevision(pears) == 1, 120);

		// After the upload each upgraded label gets a forced update.
		Object updated = persistent("LAST_UPDATE", pears);
		Thread.sleep(1100);
		assertEquals("SUCCEEDED", runJob(SchedulableJobType.ESLFirmwareUpgrade));
		// A changed LAST_UPDATE is the forced update after the upgrade; the sleep above serves the
		// same second-resolution need.
		waitFor(() -> !Objects.equals(updated, persistent("LAST_UPDATE", pears)), 120);
	}

	/**
	 * Reads one column of the label's row straight from the database. The column name is put into
	 * the SQL text, so only the fixed names used in this class go in. The row must exist or the
	 * assertion fails.
	 */
	private static Object persistent(String column, ValidESLBarcode barcode) throws Exception {
		try (Connection connection = ctx.getBean(DataSource.class).getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT " + column + " FROM PRICERLABEL_PERSISTENT_PROPERTIES WHERE BARCODE = ?")) {
			statement.setString(1, barcode.getBarcode());
			try (ResultSet rs = statement.executeQuery()) {
				assertTrue(rs.next());
				return rs.getObject(1);
			}
		}
	}

	/**
	 * Schedules a one-off job under a unique name, finds its id by that name, and waits up to 180
	 * seconds for a history record that is no longer RUNNING. It returns that record's status, and
	 * the finally block removes the job.
	 */
	private static String runJob(SchedulableJobType type) throws Exception {
		JobScheduler jobScheduler = ctx.getBean(PublicServices.class).getJobScheduler();
		String name = type.name() + "-it-" + System.currentTimeMillis();
		assertTrue(jobScheduler.scheduleJob(new RemoteScheduledJob(null, name, type.name(), true, null, new FrequencyOnce(), null,
				Collections.emptyMap(), null, null, false)));
		Integer id = jobScheduler.getAllScheduledJobs().stream().filter(j -> name.equals(j.getName())).findFirst().get().getId();
		try {
			RemoteScheduledJobRecord[] record = new RemoteScheduledJobRecord[1];
			// record is a one-slot array because the lambda cannot assign a local variable; the
			// found record is kept for the return.
			waitFor(() -> (record[0] = jobScheduler.getScheduledJobHistory().stream().filter(r -> id.equals(r.getScheduledJobId())
					&& !"RUNNING".equals(r.getStatus())).findFirst().orElse(null)) != null, 180);
			return record[0].getStatus();
		} finally {
			jobScheduler.removeScheduledJob(id);
		}
	}

	private static String link(String item, String barcode) {
		// Builds one TARGETLINK row for item and barcode, ended by ",\n" as the data rows are.
		return "0001 " + item + " 8 0 -N- 9 0 -" + barcode + "- 11 0 -BS1|1:1-,\n";
	}

	/**
	 * Drops a PFI message file with its data file in the message folder and waits for its result
	 * file.
	 */
	private static String pfi(String command, String data) throws Exception {
		File dataFile = folder.newFile();
		// The result file is named after the data file with ".r7" appended, so parallel calls
		// never share one.
		File result = new File(dataFile.getPath() + ".r7");
		Files.write(dataFile.toPath(), data.getBytes(StandardCharsets.UTF_8));
		File message = folder.newFile();
		// The message line is command, "0001", a time, then the data and result paths; it is moved
		// in whole as in BackOfficeListIT.
		Files.write(message.toPath(), (command + ",0001,2020-01-01 00:00:00," + dataFile + "," + result + "\n").getBytes(StandardCharsets.UTF_8));
		Files.move(message.toPath(), Paths.get(messages.getPath(), message.getName()));
		// Waits until the result file is non-empty, up to 60 seconds.
		waitFor(() -> result.length() > 0, 60);
		// Read once the writer is done with it.
		Thread.sleep(500);
		return new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
	}

	private static int state(ValidESLBarcode barcode) throws Exception {
		// Gives -1 when the API knows no ESL for the barcode, so the waits in the tests keep
		// polling.
		return api.getESL(barcode.getBarcode()) == null ? -1 : api.getESL(barcode.getBarcode()).getEslState();
	}

	/**
	 * The label image preview that PublicServices hands to web applications.
	 */
	private static BufferedImage preview(ValidESLBarcode barcode) {
		// Page 0 of the label, or null until the server has an image for it.
		return ((PricerLabelImageServiceInternal) ctx.getBean(PublicServices.class).getPlImageService()).getImage(barcode, 0);
	}

	/**
	 * The middle of the image field, black once the black image posted for the item is drawn.
	 */
	private static boolean black(BufferedImage page) {
		// The mask drops the alpha byte so only RGB is compared; a null page counts as not black,
		// so waitFor keeps polling.
		return page != null && (page.getRGB(172, 76) & 0xFFFFFF) == 0;
	}

	private static int[] pixels(BufferedImage image) {
		// A null image gives null, which lets the comparisons run before a preview exists.
		return image == null ? null : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fresh TYPE_INT_RGB image is all zeros, so every PNG made here is solid black.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Like a boolean supplier, but its check may throw checked exceptions such as the SQL and API
	 * ones.
	 */
	private interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Checks every 500 ms for seconds × 2 tries, then makes one last check whose failure message
	 * names how long it waited.
	 */
	private static void waitFor(Check check, int seconds) throws Exception {
		for (int i = 0; i < seconds * 2; i++) {
			if (check.holds()) {
				return;
			}
			Thread.sleep(500);
		}
		assertTrue("waited " + seconds + " s", check.holds());
	}
}
