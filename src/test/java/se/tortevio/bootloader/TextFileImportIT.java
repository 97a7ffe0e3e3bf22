/*
 * Runs three item-import paths against one server booted once for the class. The first is a text
 * adaptor configuration scanning a temporary folder. The second is a PFI message file that names
 * its data file and result file. The third is a configuration lacking ITEMID, which must be
 * refused. The imports happen asynchronously, so the tests poll the item table and the file system
 * with bounded waits and never assume timing. The configuration created by the first test is kept
 * in a static field so @AfterClass can delete it.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.log.LogService;
import se.tortevio.textfileadaptor.ConfigData;
import se.tortevio.textfileadaptor.FieldProperty;
import se.tortevio.textfileadaptor.TextAdaptorSubsystem;

/**
 * Boots the server as BootStrapIT does, then imports items as a store does: a data file with a SIC
 * field dropped in the folder of a text adaptor configuration made through the adaptor's API, and a
 * PFI message file with its data file dropped in the message folder. A configuration without an
 * ITEMID field is refused.
 */
public class TextFileImportIT {

	/**
	 * JUnit deletes this folder after all tests. It holds the scan folder and the PFI data,
	 * message and result files.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static AnnotationConfigApplicationContext ctx;
	private static Integer configurationId;

	@BeforeClass
	public static void bootServer() throws Exception {
		new LogService().initialize();
		ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		// The message folder must exist before bootStrapServer, which only reads the path from the
		// parameters.
		PricerApplicationContextHolder.setContext(ctx);
		// The server does not create the message folder; a user makes it before the start.
		new File(ctx.getBean(SystemParameterInternal.class).getString(SystemParameters.MESSAGE_FILE_PATH)).mkdirs();
		ctx.getBean(BootStrap.class).bootStrapServer();
	}

	@AfterClass
	public static void removeConfiguration() {
		if (configurationId != null) {
			ctx.getBean(TextAdaptorSubsystem.class).deleteConfiguration(configurationId);
		}
	}

	@Test
	public void dataFileInTheScanFolderImportsItsItems() throws Exception {
		TextAdaptorSubsystem textAdaptor = ctx.getBean(TextAdaptorSubsystem.class);
		// Stored at once so the configuration is deleted after the class even if a later step in
		// this test fails.
		configurationId = textAdaptor.createConfiguration();
		ConfigData config = textAdaptor.getConfiguration(configurationId);
		File scanFolder = folder.newFolder("scan");
		// The time suffix keeps the alias unique across runs.
		config.setTabAlias("import-it-" + System.currentTimeMillis());
		config.setScanFolderPath(scanFolder.getAbsolutePath());
		config.setScanInterval(1);
		// The expressions pick fields of the pipe-separated line written below by position, so 1
		// gives TXTIMPORT1, 2 the name and 3 the SIC value.
		config.setFieldProperties(new ArrayList<>(Arrays.asList(field("ITEMID", "1"), field("ITEM_NAME", "2"), field("SIC_#", "3"))));
		// updateConfiguration returns null when the configuration is accepted and an error text
		// otherwise, as the refusal test shows.
		assertNull(textAdaptor.updateConfiguration(config));

		// The time suffix makes the expected name new on each run, so the wait cannot be satisfied
		// by a row left from an earlier run of this item id.
		String name = "Apple " + System.currentTimeMillis();
		Files.write(new File(scanFolder, "items_1.txt").toPath(), ("TXTIMPORT1|" + name + "|TXTIMPORTSIC1\n").getBytes(StandardCharsets.UTF_8));

		assertEquals(name, waitForItemName("TXTIMPORT1", name));
		// The adaptor writes its result into a results subfolder of the scan folder, named after
		// the data file with .r7 appended.
		assertTrue(waitForFile(new File(scanFolder, "results" + File.separator + "items_1.txt.r7")));
	}

	@Test
	public void pfiMessageFileImportsTheItemsOfItsDataFile() throws Exception {
		File dataFile = folder.newFile("items.dat");
		File resultFile = new File(folder.getRoot(), "items.r7");
		String name = "Pear " + System.currentTimeMillis();
		// Property 1 is ITEM_NAME, and its value stands between the dashes.
		Files.write(dataFile.toPath(), ("0001 PFIIMPORT1 1 0 -" + name + "-,\n").getBytes(StandardCharsets.UTF_8));
		File message = folder.newFile("update.m1");
		// The message line holds the command, a store field, a timestamp, the data file path and
		// the result file path. The result path is the file awaited below.
		Files.write(message.toPath(), ("UPDATE,0001,2020-01-01 00:00:00," + dataFile.getAbsolutePath() + ","
				+ resultFile.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		// The message is written outside the message folder and then moved in, so its content
		// exists before the move begins.
		Files.move(message.toPath(), Paths.get(ctx.getBean(SystemParameterInternal.class)
				.getString(SystemParameters.MESSAGE_FILE_PATH), "update.m1"));

		assertEquals(name, waitForItemName("PFIIMPORT1", name));
		assertTrue(waitForFile(resultFile));
	}

	@Test
	public void configurationWithoutItemIdIsRefused() {
		TextAdaptorSubsystem textAdaptor = ctx.getBean(TextAdaptorSubsystem.class);
		Integer id = textAdaptor.createConfiguration();
		try {
			ConfigData config = textAdaptor.getConfiguration(id);
			config.setTabAlias("no-itemid-it-" + System.currentTimeMillis());
			// Only ITEM_NAME is mapped, so the ITEMID check is what refuses it. The finally block
			// deletes the configuration whether or not it was refused.
			config.setFieldProperties(new ArrayList<>(Arrays.asList(field("ITEM_NAME", "1"))));
			assertEquals("Invalid Configuration : ItemId must be present in the Item Property Field", textAdaptor.updateConfiguration(config));
		} finally {
			textAdaptor.deleteConfiguration(id);
		}
	}

	/**
	 * Builds a field mapping from an item property name and a field expression.
	 */
	private static FieldProperty field(String itemProperty, String fieldExpression) {
		FieldProperty field = new FieldProperty();
		field.setItemProperty(itemProperty);
		field.setFieldExpression(fieldExpression);
		return field;
	}

	/**
	 * Polls once a second, at most 90 times, until the stored name equals expected. It returns the
	 * last value read, or null if no row exists, so a failing assertEquals shows what was actually
	 * found.
	 */
	private static String waitForItemName(String itemId, String expected) throws Exception {
		String name = null;
		for (int i = 0; i < 90 && !expected.equals(name); i++) {
			Thread.sleep(1000);
			// A fresh connection per poll, closed by try-with-resources, so no connection stays
			// open during the sleeps.
			try (Connection connection = ctx.getBean(DataSource.class).getConnection();
					PreparedStatement statement = connection.prepareStatement("SELECT item_name FROM item WHERE itemid = ?")) {
				statement.setString(1, itemId);
				try (ResultSet rs = statement.executeQuery()) {
					name = rs.next() ? rs.getString(1) : null;
				}
			}
		}
		return name;
	}

	/**
	 * Waits up to 30 seconds. The final isFile check counts a file that appears during the last
	 * sleep.
	 */
	private static boolean waitForFile(File file) throws InterruptedException {
		for (int i = 0; i < 30 && !file.isFile(); i++) {
			Thread.sleep(1000);
		}
		return file.isFile();
	}
}
