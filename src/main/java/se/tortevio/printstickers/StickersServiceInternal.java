/*
 * Extends the public sticker service with calls used inside the server: reading one batch or all
 * batches with their requests, saving rows without printing, storing automatic PFI batches, and
 * checking a label for overlay changes after an update or link.
 */
package se.tortevio.printstickers;

import java.util.List;

import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.rnc.excpetion.RCEngineExecutionException;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.print.PrintBatch;

public interface StickersServiceInternal extends StickersService {

	PrintBatch getPrintBatch(int batchID);

	/**
	 * Returns the saved rows, updated ones first.
	 */
	List<PrintOverlayRequest> saveStickers(PrintBatch printBatch) throws PrintStickersException;

	void savePrintOverlayRequests(List<PrintOverlayRequest> printOverlays);

	void addPFIBatch(List<OverlayPrintRequest> printRequests);

	void generateAutoOverlay(PricerLabel label, PLRequest request, ESLProperties properties) throws ItemNotExistException, RCEngineExecutionException;

	List<PrintBatch> getAllPrintBatches();
}
