/*
 * Sends two PFI messages for one item through the message folder and follows the second one
 * through the delayed table. The first message creates the item with name Before and ITEMIPF IPF1.
 * The second sets the name to After with VALID_FROM twelve seconds ahead. Bounded polling loops
 * first see the delayed row appear while the live item keeps Before. They then see the item turn
 * After, and finally see the delayed row disappear.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.log.LogService;

/**
 * Boots the server as BootStrapIT does and sends an item update whose valid-from time lies a few
 * seconds ahead as a PFI UPDATE message file, as a store's back office does. The update waits in
 * the delayed table, the item keeps its name, and at the valid-from time the timed update
 * scheduler applies it and removes the delayed row.
 */
public class TimedItemUpdateIT {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static AnnotationConfigApplicationContext ctx;

	@Test
	public void updateWithFutureValidFromIsAppliedAtThatTime() throws Exception {
		new LogService().initialize();
		ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		// The server does not create the message folder; a user makes it before the start.
		new File(ctx.getBean(SystemParameterInternal.class).getString(SystemParameters.MESSAGE_FILE_PATH)).mkdirs();
		ctx.getBean(BootStrap.class).bootStrapServer();
		ItemServiceInternal items = ctx.getBean(ItemServiceInternal.class);

		// Whole seconds keep the id distinct between runs, so no earlier delayed rows match the
		// filter.
		String itemId = "TIMED" + System.currentTimeMillis() / 1000;
		// Property 1 is ITEM_NAME, property 3 ITEMIPF, property 6 VALID_FROM; values stand between
		// the delimiters.
		sendUpdate("m1", "S1 " + itemId + " 1 x -Before- 3 x -IPF1-,");
		// Waits up to 30 seconds for the first message to create the item.
		for (int i = 0; i < 60 && items.getItem(itemId) == null; i++) {
			Thread.sleep(500);
		}
		assertEquals("Before", name(items.getItem(itemId)));

		// Twelve seconds ahead gives the second message time to be read and stored as a delayed
		// row, which is polled for up to 8 seconds below, before it becomes due; at 10:00:00 the
		// value is 10:00:12.
		String validFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 12000));
		sendUpdate("m2", "S1 " + itemId + " 1 x -After- 6 x -" + validFrom + "-,");
		for (int i = 0; i < 80 && delayed(items, itemId).isEmpty(); i++) {
			Thread.sleep(100);
		}
		// The delayed row carries only the values the update sets, here After for ITEM_NAME.
		assertEquals("After", delayed(items, itemId).get(0).get(new ItemPropertyName("ITEM_NAME")).getValue());
		assertEquals("Before", name(items.getItem(itemId)));
		// The pending item as the API shows it keeps the values that the delayed row leaves unset.
		assertEquals("IPF1", items.getItemDelayed(itemId).get(0).getItemProperties().get("ITEMIPF"));

		// Waits up to 30 seconds for the scheduler to apply the row once its valid-from time is
		// reached.
		for (int i = 0; i < 60 && !"After".equals(name(items.getItem(itemId))); i++) {
			Thread.sleep(500);
		}
		assertEquals("After", name(items.getItem(itemId)));
		// The row's removal is polled for up to 2 seconds more, as it is not assumed to happen
		// together with the name change.
		for (int i = 0; i < 20 && !delayed(items, itemId).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, delayed(items, itemId).size());
	}

	/**
	 * Writes the data line and a message naming it and a result file, then moves the message into
	 * the message folder under the given name. TemporaryFolder.newFile fails on an existing name,
	 * so each call needs a distinct name.
	 */
	private static void sendUpdate(String name, String data) throws Exception {
		File dataFile = folder.newFile(name + ".dat");
		Files.write(dataFile.toPath(), (data + "\n").getBytes(StandardCharsets.UTF_8));
		File message = folder.newFile(name);
		Files.write(message.toPath(), ("UPDATE,S1,2030-01-01 18:00:00," + dataFile.getAbsolutePath() + ","
				+ new File(folder.getRoot(), name + ".r").getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		Files.move(message.toPath(), Paths.get(ctx.getBean(SystemParameterInternal.class)
				.getString(SystemParameters.MESSAGE_FILE_PATH), name));
	}

	/**
	 * Asserting the item exists makes a missing item fail as an assertion instead of a
	 * NullPointerException.
	 */
	private static String name(Item item) {
		assertNotNull(item);
		return item.getItemProperty(SystemDefinedItemProperty.ITEM_NAME).getValue();
	}

	/**
	 * Asks for delayed rows up to an hour ahead, which includes the twelve-second one, and keeps
	 * only those whose ITEMID matches.
	 */
	private static List<Map<ItemPropertyName, ItemPropertyValue>> delayed(ItemServiceInternal items, String itemId) {
		return items.getItemDelayed(new Date(System.currentTimeMillis() + 3600000)).stream()
				.filter(row -> itemId.equals(row.get(new ItemPropertyName("ITEMID")).getValue()))
				.collect(Collectors.toList());
	}
}
