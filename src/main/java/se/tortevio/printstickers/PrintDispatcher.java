/*
 * Runs an endless loop that takes one list of overlay print requests at a time from the print
 * queue and prints it. Each list is grouped by printer name and sticker size. Within a group,
 * every request is turned into overlay drawings, one per copy, and added to a single printer book
 * that is printed once. The print result then sets the state of the group's stored request
 * records. All records that were updated are saved together after the last group.
 */
package se.tortevio.printstickers;

import java.awt.Dimension;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.commons.web.StickerSize;
import se.tortevio.esl.image.PrintableDrawing;
import se.tortevio.esl.image.shapes.OverlayDrawing;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.jpa.repositories.PrintBatchRepository;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PLRequestWaitererNoOp;
import se.tortevio.serverapi.enums.PrintState;

/**
 * this class gets print requests and send them to printer (with the appropriate
 * config file)
 * 
 */
@Service("PrintDispatcher")
public class PrintDispatcher implements Runnable {

	private final static Logger log = LogManager.getLogger(PrintDispatcher.class);

	/**
	 * Supplies the batches: run takes one list per iteration through waitForElement.
	 */
	private final PrintQueue pq;
	private final PrinterConfigurationServiceInternal printConfigService;
	private final EslFileService eslFileService;
	private final ItemServiceInternal itemService;
	private final ESLConfigurationServiceInternal configurationService;
	private final PrintBatchRepository printBatchRepository;
	private final StickersServiceInternal stickersService;

	@Autowired
	public PrintDispatcher(PrintQueue pq, EslFileService eslFileService, PrinterConfigurationServiceInternal printConfigService,
			ItemServiceInternal itemService, ESLConfigurationServiceInternal configurationServiceInternal,
			PrintBatchRepository printBatchRepository, StickersServiceInternal stickersService) {
		this.pq = pq;
		this.eslFileService = eslFileService;
		this.printConfigService = printConfigService;
		this.itemService = itemService;
		this.configurationService = configurationServiceInternal;
		this.printBatchRepository = printBatchRepository;
		this.stickersService = stickersService;
	}

	@Override
	public void run() {
		// The loop never exits on its own. Any Exception from taking or printing a batch is logged
		// and the next batch is taken, so one bad batch does not stop the thread.
		while (true) {
			try {
				List<OverlayPrintRequest> batch = pq.waitForElement();
				printBatch(batch);
			} catch (Exception e) {
				log.error("E80043 : Exception in processing print request.", e);
			}
		}
	}

	/**
	 * Builds the drawing for one copy: it generates field data for the model's overlay view from
	 * the item's link data, with no extra values, NeverTransmit priority and a no-op waiter.
	 * printBatch calls it once per copy, so the data is regenerated for each copy.
	 */
	private OverlayDrawing loadPrintRequestData(Dimension printerPageSize, OverlayPrintRequest overlayPrintRequest, Item item) {

		ESLModel eslModel = overlayPrintRequest.getModel();

		ESLFieldGenerator preProcessorExecuter = PricerApplicationContextHolder.getBean(ESLFieldGenerator.class);
		ESLFieldData eslData = preProcessorExecuter.generateESLData(null, eslModel, eslModel.getOverlayView(),
				ESLFieldGenerator.LinkOrderMapBuilder.build(item),
				Collections.emptyMap(), new ESLProperties(), TransmissionPriority.NeverTransmit, false,
				new PLRequestWaitererNoOp(), false);

		return new OverlayDrawing(printerPageSize, eslData, eslFileService);
	}

	/**
	 * A null hostname becomes the empty string, which getHostNameSetting maps to the default host.
	 * The model's entry is then picked from that host's list, with the fallbacks in getPrintModel.
	 */
	public PrintModelConfiguration getPrintModel(OverlayPrintRequest overlayPrintRequest) {
		String hostname = "";
		if (overlayPrintRequest.getHostname() != null) {
			hostname = overlayPrintRequest.getHostname();
		}
		List<PrintModelConfiguration> definition = printConfigService.getHostNameSetting(hostname);
		return printConfigService.getPrintModel(definition, overlayPrintRequest.getModel());
	}

	private void printBatch(List<OverlayPrintRequest> batch) {
		// Handle empty batch
		if (batch.isEmpty()) {
			return;
		}

		List<PrintOverlayRequest> printedItems = new LinkedList<>();
		// Requests for the same printer but with different sticker sizes land in different groups,
		// so they become separate books and separate print jobs.
		Map<PrinterDetails, List<OverlayPrintRequest>> sortedBatch = sortRequestsToPrinters(batch);
		Iterator<PrinterDetails> it = sortedBatch.keySet().iterator();

		while (it.hasNext()) {
			PrinterDetails p = it.next();

			GeneralPrinter pw;
			try {
				// If the printer cannot be opened, the whole group is skipped: none of its records
				// get a new state or are added to printedItems.
				pw = new GeneralPrinter(p.getPrinterName());
			} catch (IllegalArgumentException ex) {
				log.error("E90071 : printer" + p.getPrinterName() + "could not be found");
				continue;
			}

			for (OverlayPrintRequest request : sortedBatch.get(p)) {
				int noOfCopies = request.getDbPrintRequest().getNoOfCopies();
				// A copy count of zero or less is treated as one copy.
				if (noOfCopies < 1) {
					noOfCopies = 1;
				}
				Item item;
				try {
					item = itemService.getItem(request.getItemId());
				} catch (ItemNotExistException e) {
					log.error("E90004 : Failed to fetch job request for item: {}", request.getItemId().getMasterId(), e);
					// Only this request adds no pages. savePrintState still covers every request
					// in the group, so its record gets the group's print result.
					continue;
				}

				Dimension dimension;
				// a sticker size id of 0 means the overlay size of the label model is used
				if (p.getStickerSize().getId() == 0) {
					// Example: a size id of 0 takes the overlay size from the model's driver,
					// while a size of width 400 and height 200 gives Dimension(400, 200).
					dimension = configurationService.getModel(request.getModelId()).getEslTypeForModel().getDriver()
							.getSegmentLabelOverlaySize();
				} else {
					dimension = new Dimension(p.getStickerSize().getWidth(), p.getStickerSize().getHight());
				}

				log.debug("D90070 : Add model {} for item {} to printer", request.getModelId(), request.getItemId());

				for (int i = 0; i < noOfCopies; i++) {
					OverlayDrawing png = loadPrintRequestData(dimension, request, item);
					pw.addToBook(new PrintableDrawing(png));
				}
			}

			// print all pages of the selected printer
			boolean printed = pw.print();
			// The single boolean from pw.print() applies to every request in this group.
			savePrintState(printedItems, sortedBatch.get(p), printed);
		}

		// One save after all groups. Records from skipped groups, or with a batch id of zero or
		// less, are not in this list.
		stickersService.savePrintOverlayRequests(printedItems);
	}

	/**
	 * Only records whose batch id value is above 0 are updated and collected. On failure, both the
	 * record and its batch info are marked as failed, and the batch info is saved once per such
	 * record. Example: batch ids 5, 5 and 0 with printed false means batch 5 is saved twice and
	 * the third record is left unchanged.
	 */
	private void savePrintState(List<PrintOverlayRequest> printedItems, List<OverlayPrintRequest> itemsToPrint, boolean printed) {
		Iterator<OverlayPrintRequest> iterator = itemsToPrint.iterator();
		while (iterator.hasNext()) {
			OverlayPrintRequest request = iterator.next();
			PrintOverlayRequest dbPrintRequest = request.getDbPrintRequest();
			if (dbPrintRequest.getBatchID().getBatchID() > 0) {
				if (printed) {
					dbPrintRequest.setLastPrintedTime(new Date());
					dbPrintRequest.setPrintState(PrintState.STATE_PRINTED);
				} else {
					dbPrintRequest.setPrintState(PrintState.STATE_PRINT_FAILURE);
					PrintBatchInfo listBatch = dbPrintRequest.getBatchID();
					listBatch.setPrintingStatus(PrintState.STATE_PRINT_FAILURE);
					printBatchRepository.save(listBatch);
				}

				printedItems.add(dbPrintRequest);
			}
		}
	}

	/**
	 * Resolves each request's print settings for its host. A non-empty printer id on the request
	 * replaces the configured printer, but the sticker size always comes from the configuration.
	 * If getPrintModel returns null, the next line throws and the whole batch is abandoned in run.
	 */
	private Map<PrinterDetails, List<OverlayPrintRequest>> sortRequestsToPrinters(List<OverlayPrintRequest> batch) {

		Map<PrinterDetails, List<OverlayPrintRequest>> sortedBatch = new HashMap<PrinterDetails, List<OverlayPrintRequest>>();
		Iterator<OverlayPrintRequest> it = batch.iterator();

		while (it.hasNext()) {
			OverlayPrintRequest request = it.next();

			PrintModelConfiguration printModel = getPrintModel(request);

			// check and update DB if needed
			if (request.getDbPrintRequest().getModelID() == 0) {
				// This only changes the record object; nothing is stored here.
				request.getDbPrintRequest().setModelID(printModel.getModel());
			}

			String printer = printModel.getPrinter();
			StickerSize stickerSize = printModel.getStickerSize();

			if ((request.getPrinterId() != null) && (!request.getPrinterId().isEmpty())) {
				printer = request.getPrinterId();
			}

			PrinterDetails p = new PrinterDetails(printer, stickerSize);

			if (!sortedBatch.containsKey(p)) {
				sortedBatch.put(p, new LinkedList<>());
			}

			sortedBatch.get(p).add(request);
		}

		return sortedBatch;
	}

	@Getter
	@EqualsAndHashCode
	@AllArgsConstructor
	class PrinterDetails {

		String printerName;
		StickerSize stickerSize;

	}

}
