package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.image.shapes.DrawShapeTextBox;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.jpa.entity.PrintHostConfiguration;
import se.tortevio.jpa.entity.PrintModelConfiguration;
import se.tortevio.log.LogService;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.PrintState;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.serverapi.print.PrintResponse;
import se.tortevio.stubs.printer.FilePrinter;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does and prints a sticker as a web application does through
 * PublicServices: the shipped model gets an overlay view, the "default" print host sends that
 * model to a printer, and a batch for an item is printed. The printer is the stand-in of
 * stubs/standins, which writes each job as a PostScript file into a folder of this test. The
 * printed batch is then deleted.
 */
public class PrintStickersIT {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aPrintedBatchReachesThePrinterAndIsMarkedPrinted() throws Exception {
		System.setProperty("printer.folder", folder.getRoot().getAbsolutePath());
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		// Set before the boot so the shipped unsigned driver is allowed.
		ctx.getBean(SystemParameterInternal.class).update(SystemParameters.DRIVER_SIGNATURE_DN, "nocert");
		BootStrap bootStrap = ctx.getBean(BootStrap.class);
		bootStrap.bootStrapServer();
		PublicServices services = ctx.getBean(PublicServices.class);

		assertTrue(services.getPrinterConfigurationService().getPrinterNames().contains(FilePrinter.NAME));

		// The model's overlay view prints the item id as text.
		ESLConfigurationService config = services.getConfigService();
		// The first product with a SEGMENT display type is used; get() fails the test if there is
		// none.
		ESLProduct product = config.getAllProducts().stream().filter(p -> p.getDisplayType() == EslDisplayType.SEGMENT).findFirst().get();
		ESLModel model = product.getModels().get(0);
		// Overlay views left by earlier runs are removed, so the model ends up with exactly one
		// overlay, the one built here.
		model.getAllViews().removeIf(view -> view.getType() == ViewType.OVERLAY);
		// The text box takes its item property from the first presentation of the first field of
		// the first price view.
		ESLFieldPresentation price = model.getPriceViews().get(0).getFields().get(0).getPresentations().get(0);
		DrawShapeTextBox text = new DrawShapeTextBox(new Rectangle(0, 0, 200, 80), null, null, "SansSerif", 20, false, false,
				false, true, false, RuleAggregation.All, RuleAggregation.All, null);
		text.setItemPropertyId(price.getItemPropertyId());
		ESLField field = new ESLField(new ConfigId(2), FieldPresentationType.Gfx, 0);
		field.addPresentation(text);
		ESLView overlay = new ESLView(new ConfigId(2), "Sticker", ViewType.OVERLAY, false);
		overlay.addField(field);
		model.getAllViews().add(overlay);
		// Writes the changed product back; until then the overlay exists only on the objects in
		// memory.
		config.updateEslConfig(product, false);

		services.getPrinterConfigurationService().savePrinterConfiguration(Collections.singletonList(new PrintHostConfiguration(0,
				"default", null, "Default", Collections.singletonList(new PrintModelConfiguration(0, true, model.getId().getId(),
						FilePrinter.NAME, null, services.getPrinterConfigurationService().getAllStickerSizes().get(0))))));

		PricerPublicAPI_5_0 api = BootStrapIT.publicApi50(bootStrap);
		api.updateItems(Collections.singletonList(new Item_5_0("5678", Collections.emptyList())));
		for (int i = 0; i < 50 && api.getItem("5678") == null; i++) {
			Thread.sleep(200);
		}

		PrintBatch batch = new PrintBatch(0, "Shelf 5", "127.0.0.1", null, 0, "user",
				Collections.singletonList(new PrintRequest(new ItemId("5678"), model.getId(), 1)));
		// The returned id is what the batch's responses are polled by.
		int batchId = services.getStickersService().printStickers(batch, true);

		PrintResponse response = null;
		// Polls up to 50 × 200 ms until the first response is STATE_PRINTED; the first pass always
		// runs, so response is set before the assertions.
		for (int i = 0; i < 50 && (response == null || response.getPrintState() != PrintState.STATE_PRINTED); i++) {
			Thread.sleep(200);
			response = services.getStickersService().getPrintBatchInfo(batchId).get(0);
		}
		assertEquals("5678", response.getItemId().getItemId());
		assertEquals(PrintState.STATE_PRINTED, response.getPrintState());
		assertEquals(PrintState.STATE_PRINTED, services.getStickersService().getAllPrintBatchDetails().stream()
				.filter(details -> details.getBatchId() == batchId).findFirst().get().getPrintingStatus());
		// The folder is new for this class, so exactly one file means exactly one print job.
		File[] jobs = folder.getRoot().listFiles();
		assertEquals(1, jobs.length);
		// The job is read as US-ASCII and checked for its PostScript header and its page count.
		String job = new String(Files.readAllBytes(jobs[0].toPath()), StandardCharsets.US_ASCII);
		assertTrue(job, job.startsWith("%!PS"));
		// One page, on which the item id is drawn as text (PostScript hex string "5678").
		assertTrue(job, job.contains("%%Page: 1 1") && !job.contains("%%Page: 2"));
		assertTrue(job, job.contains("<35363738>"));

		// A batch is deleted with its print requests.
		services.getStickersService().deletePrintBatches(Collections.singletonList(batchId));
		// After deletion, neither the request list nor the batch details know the id.
		assertTrue(services.getStickersService().getPrintBatchInfo(batchId).isEmpty());
		assertTrue(services.getStickersService().getAllPrintBatchDetails().stream().noneMatch(details -> details.getBatchId() == batchId));

		// A batch whose only item does not exist prints nothing and is marked failed.
		int failedId = services.getStickersService().printStickers(new PrintBatch(0, "Shelf 6", "127.0.0.1", null, 0, "user",
				Collections.singletonList(new PrintRequest(new ItemId("NOITEM" + System.currentTimeMillis()), model.getId(), 1))), true);
		// Polls the first response until STATE_PRINT_FAILURE, up to 50 × 200 ms.
		for (int i = 0; i < 50 && services.getStickersService().getPrintBatchInfo(failedId).get(0).getPrintState() != PrintState.STATE_PRINT_FAILURE; i++) {
			Thread.sleep(200);
		}
		assertEquals(PrintState.STATE_PRINT_FAILURE, services.getStickersService().getPrintBatchInfo(failedId).get(0).getPrintState());
		// Still one file, so the failed batch sent no job to the printer.
		assertEquals(1, folder.getRoot().listFiles().length);
	}
}
