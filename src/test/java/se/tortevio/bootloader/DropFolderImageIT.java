/*
 * Boots a full server with the drop folder scanned every interval of 1, makes sure item property
 * "4x2_1" exists, and drops two files for item 4322. It waits for both result files, then checks
 * the stored image file. It then polls the 5.0 API until the item's property names the stored
 * path.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.PropertyValue_5_0;
import se.tortevio.log.LogService;

/**
 * Boots the server as BootStrapIT does, with the drop folder active, adds the item property that
 * a 4x2 image for page 1 fills, and drops "<item>_1a.png" into the drop folder: the result file
 * says SUCCESS, the image is stored under images/image_api and the item's property points at it.
 * A file of a type the image API does not read gets UNSUPPORTED_IMAGE_TYPE.
 */
public class DropFolderImageIT {

	@Test
	public void anImageDroppedForAnItemIsStoredAsItsPropertyValue() throws Exception {
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		SystemParameterInternal parameters = ctx.getBean(SystemParameterInternal.class);
		// The parameters are stored before loadConfiguration and the boot, so both read these
		// values.
		parameters.update(SystemParameters.DRIVER_SIGNATURE_DN, "nocert");
		parameters.update(SystemParameters.DROP_FOLDER_ACTIVE, "true");
		parameters.update(SystemParameters.DROP_FOLDER_SCAN_INTERVAL, "1");
		ctx.getBean(PfiConfigurationService.class).loadConfiguration();
		ctx.getBean(BootStrap.class).bootStrapServer();
		ItemPropertyServiceInternal properties = ctx.getBean(ItemPropertyServiceInternal.class);
		// Created only when absent, since the property stays in the database from earlier runs.
		if (properties.getProperty("4x2_1") == null) {
			properties.save(Collections.singletonList(new ItemProperty(new ItemPropertyId(4821, "4x2_1",
					ItemPropertyId.ItemPropertySourceType.ITEM, 1, 255, ItemPropertyId.ItemPropertyType.STRING, "4x2_1", "", 0), null)),
					null, null);
		}

		// "4322" in hex is "34333232", whose hash modulo 1000 names the folder.
		String stored = String.format("image_api/%03d/34333232-4x2_1.png", Math.abs("34333232".hashCode() % 1000));
		File image = new File(R3ServerFileUtil.R3Folder.IMAGES.getAbsolutePath(), stored);
		File folder = new File(parameters.getString(SystemParameters.DROP_FOLDER_LOCATION));
		File result = new File(folder, "4322_1a.r");
		File unsupported = new File(folder, "4322_2a.r");
		// Whatever earlier runs left.
		image.delete();
		result.delete();
		unsupported.delete();
		// A fresh TYPE_INT_RGB image is all black; the name is item, page and a letter, like
		// "4322_1a".
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "4322_1a.png"));
		// The file is named .jpg but holds only six GIF header bytes, which the image API answers
		// with UNSUPPORTED_IMAGE_TYPE.
		Files.write(new File(folder, "4322_2a.jpg").toPath(), "GIF89a".getBytes(StandardCharsets.US_ASCII));
		// Up to 100 × 200 ms, 20 seconds, for both result files; each is the dropped file's name
		// with ".r" in place of its extension.
		for (int i = 0; i < 100 && !(result.exists() && unsupported.exists()); i++) {
			Thread.sleep(200);
		}
		assertEquals("4322_1a.png\tSUCCESS\n", new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
		assertEquals("4322_2a.jpg\tUNSUPPORTED_IMAGE_TYPE\n", new String(Files.readAllBytes(unsupported.toPath()), StandardCharsets.UTF_8));
		assertTrue(image.isFile());
		PricerPublicAPI_5_0 api = BootStrapIT.publicApi50(ctx.getBean(BootStrap.class));
		String value = null;
		// The property value may not show at once: up to 50 polls 200 ms apart. A null item is
		// treated as having no properties.
		for (int i = 0; i < 50 && value == null; i++) {
			Item_5_0 item = api.getItem("4322");
			for (PropertyValue_5_0 property : item == null ? Collections.<PropertyValue_5_0> emptyList() : item.getItemProperties()) {
				if ("4x2_1".equals(property.getId().getName())) {
					value = property.getValue();
				}
			}
			Thread.sleep(200);
		}
		assertEquals(stored, value);
	}
}
