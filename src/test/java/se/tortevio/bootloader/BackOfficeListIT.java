/*
 * Integration tests that boot the full server once from AppConfig and drive the back-office lists
 * through it. Pick lists arrive as message files and are polled for through
 * PickListServiceInternal, then picked and completed; task to light lists come from the public API
 * and merchandising lists from MerchandisingListServiceInternal. All tests share one static
 * context and one class-wide temporary folder, and since the server works asynchronously the
 * helpers poll with sleeps and return what they last saw.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListTask_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightList_5_0;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingNewListInformation;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingNewListInformation.GenerationType;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingNewListInformation.LinkFilter;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.log.LogService;
import se.tortevio.merchandising.MerchandisingListServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;

/**
 * Boots the server as BootStrapIT does, then hands it the back-office lists as a store does: a pick
 * list as a PFI PICKLIST message file with its data file dropped in the message folder, and a task
 * to light list through the public API. Each list is then completed as the web pages complete it,
 * which writes its output file. A merchandising list is made as the web pages make it.
 */
public class BackOfficeListIT {

	/**
	 * Created before bootServer runs and deleted after the last test; since
	 * TemporaryFolder.newFile throws when a name already exists, every test picks its own file
	 * names.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static AnnotationConfigApplicationContext ctx;

	@BeforeClass
	public static void bootServer() throws Exception {
		new LogService().initialize();
		ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		// The server does not create the message folder; a user makes it before the start.
		new File(ctx.getBean(SystemParameterInternal.class).getString(SystemParameters.MESSAGE_FILE_PATH)).mkdirs();
		ctx.getBean(BootStrap.class).bootStrapServer();
	}

	@Test
	public void pickListMessageFileMakesAPickListThatCompletesToItsOutputFile() throws Exception {
		// The timestamp keeps this order id apart from those of other tests, since pick lists are
		// looked up by order.
		String order = "ORDER" + System.currentTimeMillis();
		File resultFile = new File(folder.getRoot(), "picklist.r7");
		File outputFile = new File(folder.getRoot(), "picklist.out");
		// A CSV row of item id, count, replacement allowed and comment, and a row too short to read.
		dropPickListMessage("picklist", order, "PLIT1,2,true,\"gift wrap, red\"\nPLIT9\n");

		PickListServiceInternal pickLists = ctx.getBean(PickListServiceInternal.class);
		// Returns null after about 30 seconds of polling, which assertNotNull then reports.
		PickList pickList = waitForPickList(order);
		assertNotNull(pickList);
		PickListItem item = pickList.getItems().get(0);
		assertEquals(2, item.getNumberOfItems());
		assertTrue(item.isAllowReplacement());
		// Only the first row became an item; the short row was left out.
		assertEquals(1, pickList.getItems().size());
		// The quoted comment keeps its inner comma, so the quotes are read as CSV quoting.
		assertEquals("gift wrap, red", item.getComment());
		assertEquals(outputFile.getAbsolutePath(), pickList.getOutputFileName());
		// One CRLF-ended result line per data row, holding order, item id and code; the row that
		// could not be read has an empty item id.
		String expected = order + ",PLIT1,E00\r\n" + order + ",,E36\r\n";
		assertEquals(expected, waitForContent(resultFile, expected));

		// Records PLIT2 as the item picked in place of PLIT1.
		pickLists.pickItem(item.getId(), "PLIT2");
		// Completing writes the output file; the expected row is order, ordered item, picked item,
		// and trim drops the line ending.
		pickLists.changePickListStatus(pickList.getId(), PickListStatus.COMPLETED);
		assertEquals(order + ",PLIT1,PLIT2", new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void aPickListKeepsItsEntriesWhenAnotherEntryHasNoNumberOfItems() throws Exception {
		String order = "ORDER" + System.currentTimeMillis();
		dropPickListMessage("counts", order, "PLIT1,2,true,\nPLIT3,many,false,\n");

		// Unlike the short row of the first test, the row with an unreadable count still reports
		// its item id, with E36.
		String expected = order + ",PLIT1,E00\r\n" + order + ",PLIT3,E36\r\n";
		assertEquals(expected, waitForContent(new File(folder.getRoot(), "counts.r7"), expected));
		PickList pickList = waitForPickList(order);
		assertNotNull(pickList);
		// Only PLIT1 is saved; the bad row does not stop the good one from being kept.
		assertEquals(1, pickList.getItems().size());
		assertEquals("PLIT1", pickList.getItems().get(0).getItemId());
	}

	@Test
	public void aPickListWhoseOutputFileCannotBeWrittenStaysUncompleted() throws Exception {
		String order = "ORDER" + System.currentTimeMillis();
		// The missing directory is never created, so the output file cannot be written.
		File outputFile = new File(folder.getRoot(), "missing" + File.separator + "picklist.out");
		PickListServiceInternal pickLists = ctx.getBean(PickListServiceInternal.class);
		PickList pickList = pickLists.savePickList(new PickList(null, order, new Date(), new Date(), null, PickListStatus.NEW,
				outputFile.getAbsolutePath(), new ArrayList<>()));
		assertThrows(RuntimeException.class, () -> pickLists.changePickListStatus(pickList.getId(), PickListStatus.COMPLETED));
		// The failed write leaves the stored status at NEW rather than COMPLETED.
		assertEquals(PickListStatus.NEW, pickLists.getPickList(order).getStatus());
	}

	@Test
	public void taskToLightListFromTheApiCompletesToItsOutputFile() throws Exception {
		PricerPublicAPI_5_0 api = BootStrapIT.publicApi50(ctx.getBean(BootStrap.class));
		File outputFile = new File(folder.getRoot(), "ttl.out");
		TaskToLightList_5_0 list = api.createTaskToLightList("Shelf check", outputFile.getAbsolutePath(),
				Collections.singletonList("TTLIT1"),
				Arrays.asList(new TaskToLightListTask_5_0("ITEM_NAME", Collections.singletonList("Checked")),
						new TaskToLightListTask_5_0("ITEMIPF", Collections.singletonList("Moved"))));
		assertNotNull(list);

		TaskToLightServiceInternal taskToLight = ctx.getBean(TaskToLightServiceInternal.class);
		TaskToLightList saved = taskToLight.getTaskToLightList(list.getId());
		Map<Long, String> values = new HashMap<>();
		// Answers each task with its first value, keyed by task id: Checked for ITEM_NAME and
		// Moved for ITEMIPF.
		for (TaskToLightListTask task : saved.getTasks()) {
			values.put(task.getId(), task.getValues().get(0));
		}
		// The item gets its answers before the list is completed, the step that writes the output
		// file.
		taskToLight.changeItemStatus(saved.getItems().get(0).getId(), TaskToLightListItemStatus.DONE, values);
		taskToLight.changeListStatus(list.getId(), TaskToLightListStatus.COMPLETED);
		// One row for each task of each item.
		assertEquals(new HashSet<>(Arrays.asList(list.getId() + ",TTLIT1,ITEM_NAME,Checked", list.getId() + ",TTLIT1,ITEMIPF,Moved")),
				new HashSet<>(Files.readAllLines(outputFile.toPath(), StandardCharsets.UTF_8)));
	}

	@Test
	public void merchandisingListSamplesTheItemsItsFilterNames() throws Exception {
		PricerPublicAPI_5_0 api = BootStrapIT.publicApi50(ctx.getBean(BootStrap.class));
		// Items are stored asynchronously, so the loop polls for up to 10 seconds (50 × 200 ms)
		// before the list is made.
		assertNotNull(api.updateItems(Collections.singletonList(new Item_5_0("MERCHIT1", Collections.emptyList()))));
		for (int i = 0; i < 50 && api.getItem("MERCHIT1") == null; i++) {
			Thread.sleep(200);
		}

		// One random sample filtered by ITEMID MERCHIT1, so the only candidate is the item just
		// created and the single list item must be it.
		TaskToLightList list = ctx.getBean(MerchandisingListServiceInternal.class).createMerchandisingList(
				new MerchandisingNewListInformation("Merchandising", GenerationType.RANDOM_SAMPLES, 1, "ITEMID", "MERCHIT1",
						null, null, LinkFilter.LINKED_AND_UNLINKED));
		assertNotNull(list);
		assertEquals("MERCHIT1", list.getItems().get(0).getItemId());
	}

	/**
	 * Drops a PICKLIST message file into the message folder as a store does, with its data rows in
	 * NAME.dat, its result file NAME.r7 and its output file NAME.out.
	 */
	private static void dropPickListMessage(String name, String order, String rows) throws Exception {
		File dataFile = folder.newFile(name + ".dat");
		Files.write(dataFile.toPath(), rows.getBytes(StandardCharsets.UTF_8));
		File message = folder.newFile(name + ".m1");
		// The message line holds PICKLIST, the order, a time, then the data, result and output
		// file paths.
		Files.write(message.toPath(), ("PICKLIST," + order + ",2030-01-01 18:00:00," + dataFile.getAbsolutePath() + ","
				+ new File(folder.getRoot(), name + ".r7").getAbsolutePath() + ","
				+ new File(folder.getRoot(), name + ".out").getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		// The message is written in the temporary folder and then moved, so it appears in the
		// message folder only with its full content.
		Files.move(message.toPath(), Paths.get(ctx.getBean(SystemParameterInternal.class)
				.getString(SystemParameters.MESSAGE_FILE_PATH), name + ".m1"));
	}

	private static PickList waitForPickList(String order) throws Exception {
		PickList pickList = null;
		// Polls every 500 ms up to 60 times, about 30 seconds, and stops as soon as the list
		// exists.
		for (int i = 0; i < 60 && pickList == null; i++) {
			Thread.sleep(500);
			pickList = ctx.getBean(PickListServiceInternal.class).getPickList(order);
		}
		return pickList;
	}

	private static String waitForContent(File file, String expected) throws Exception {
		String content = null;
		// Reads once a second for up to 30 seconds until the content matches; a file not yet there
		// reads as null.
		for (int i = 0; i < 30 && !expected.equals(content); i++) {
			Thread.sleep(1000);
			content = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		}
		// Returns the last content seen rather than failing, so assertEquals shows what the file
		// actually held.
		return content;
	}
}
