package se.tortevio.printstickers;

import java.util.List;

import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintBatchDetails;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.serverapi.print.PrintResponse;

/**
 * 
 * Service for saving, listing, deleting and printing sticker batches.
 * eg: Print of 100 items in a particular printer is the PrintBatch and each print order of an item in Printer of specific Model is a PrintRequest.
 * 
 *
 */
public interface StickersService {
	 
	/* 
	 * Creates a List of PrintBatchDetails that is used in front end
	 */

	List<PrintBatchDetails> getAllPrintBatchDetails();
	
	
	/* 
	 * Returns all the print requests of the batch with the given batchID.
	 */
	List<PrintResponse> getPrintBatchInfo(int batchID);
	
	/* 
	 * Deletes the print batches with the given batchIDs.
	 */
	
	void deletePrintBatches(List<Integer> batchIDs);
	
	
	/**
	 * Deletes the stored rows whose request ids match the given requests. Ids that are not stored
	 * are ignored.
	 */
	void deletePrintRequests(List<PrintRequest> printRequests);
	
	
	/**
	 * Prints a batch, saving it first when isNew is set. Returns the resulting batch id.
	 */
	int printStickers(PrintBatch printBatch, boolean isNew) throws PrintStickersException;
	
	/**
	 * Saves the batch and returns its id, or 0 when no rows were saved.
	 */
	int savePrintBatch(PrintBatch printBatch) throws PrintStickersException;
	
}
