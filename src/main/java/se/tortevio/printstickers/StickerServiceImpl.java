/*
 * Stores, lists, deletes and prints sticker batches, where a PrintBatchInfo header owns
 * PrintOverlayRequest rows that each print one item on one label model. For a manual print,
 * saveStickers inserts or updates the rows, then printStickers wraps them as OverlayPrintRequest
 * objects and hands them to the PrintQueue. A print without saving builds rows in memory instead.
 * Automatic PFI requests arrive already wrapped, and addPFIBatch stores them under one generated
 * batch. generateAutoOverlay compares a label's newly generated overlay data with its last stored
 * value and, on a change, queues the label in ChangedStickersQueue and raises an info alert.
 */
package se.tortevio.printstickers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.PrintBatchRepository;
import se.tortevio.jpa.repositories.PrintOverlayRequestRepository;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PLRequestWaitererNoOp;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.enums.PrintState;
import se.tortevio.serverapi.print.IPrintRequest;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintBatchDetails;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.serverapi.print.PrintResponse;

@Service("StickerService")
public class StickerServiceImpl implements StickersServiceInternal{
	
	private static final Logger log = LogManager.getLogger(StickerServiceImpl.class);
	/**
	 * Receives the lists of overlay print requests to print; both callers log a failing add and do
	 * not rethrow it.
	 */
	private final PrintQueue pq;
	private final ItemServiceInternal itemService;
	private final ESLConfigurationServiceInternal configService;
	/**
	 * Holds changed-sticker batches in memory; a batch's entry is removed by id when the batch is
	 * deleted, and when a print names an existing batch id.
	 */
	private final ChangedStickersService changedSticker;
	private final ServerAlertServiceInternal alertService;
	private final PricerLabelServiceInternal pricerLabelService;
	/**
	 * Receives the label requests whose overlay data changed in generateAutoOverlay.
	 */
	private final ChangedStickersQueue csQueue;
	private final SystemParameterInternal systemParameter;
	private final PrintBatchRepository printBatchRepository;
	private final PrintOverlayRequestRepository printOverlayRequestRepository;


	@Autowired
	public StickerServiceImpl(PrintQueue pq, ItemServiceInternal itemService, ESLConfigurationServiceInternal configService,
							  ServerAlertServiceInternal alertService, PricerLabelServiceInternal pricerLabelService,
							  ChangedStickersService changedSticker, ChangedStickersQueue csQueue,
							  SystemParameterInternal systemParameter, PrintBatchRepository printBatchRepository,
							  PrintOverlayRequestRepository printOverlayRequestRepository) {
		super();
		this.itemService=itemService;
		this.configService=configService;
		this.alertService=alertService;
		this.pricerLabelService=pricerLabelService;
		this.pq=pq;
		this.changedSticker=changedSticker;
		this.csQueue=csQueue;
		this.systemParameter=systemParameter;
		this.printBatchRepository = printBatchRepository;
		this.printOverlayRequestRepository = printOverlayRequestRepository;
	}

	
	/**
	 * Builds an unsaved header in state NEW with the current time, or returns null when there are
	 * no requests; a null or empty name becomes "Default", and the model id comes from
	 * getBatchModel.
	 */
	private PrintBatchInfo genPrintBatchInfo(String batchName,List<IPrintRequest> requests,String userID){
		if(requests == null || requests.isEmpty()){
			return null;
		}	
		PrintBatchInfo printInfo = new PrintBatchInfo();
		if(batchName==null || batchName.isEmpty()){
			batchName = "Default";
		}		
		printInfo.setBatchName(batchName);
		printInfo.setBatchDate(new Date());
		printInfo.setPrintingStatus(PrintState.STATE_NEW);
		printInfo.setModelID(getBatchModel(requests));
		printInfo.setUserID(userID);
		return printInfo;
	}
	
	/**
	 * Gives the shared model id, or 0 when the models differ: models 3,3 give 3, models 3,5 give
	 * 0, and a single request gives its own model. The caller must pass at least one request.
	 */
	private int getBatchModel(List<IPrintRequest> requests){
		return isModelMixed(requests) ? 0 : requests.get(0).getModelId().getId();
	}
	
	private boolean isModelMixed(List<IPrintRequest> requests){
		if(requests.size() < 2){
			return false;
		}
		ConfigId firstModel = requests.get(0).getModelId();
		// Each request is compared with the first by equals, so one differing model makes the
		// batch mixed.
		return requests.stream().anyMatch(request -> ! firstModel.equals(request.getModelId()));
	}

	@Override
	public PrintBatch getPrintBatch(int batchID) {
		PrintBatchInfo printBatchInfo = printBatchRepository.findOne(batchID);
		if(printBatchInfo == null){
			return null;
		}
		// The requests are rebuilt from the stored overlay rows, with item names, through
		// getPrintBatchInfo.
		ArrayList<IPrintRequest> requests = new ArrayList<>(getPrintBatchInfo(printBatchInfo.getBatchID()));
		return new PrintBatch(batchID,printBatchInfo.getBatchName(),null,null,0,printBatchInfo.getUserID(),requests);
	}
	
	@Override
	public List<PrintBatch> getAllPrintBatches(){
		List<PrintBatch> batches = new ArrayList<>();
		for(PrintBatchInfo printBatchInfo : printBatchRepository.findAll()){
			ArrayList<IPrintRequest> requests = new ArrayList<>(getPrintBatchInfo(printBatchInfo.getBatchID()));
			PrintBatch batch = new PrintBatch(printBatchInfo.getBatchID(),printBatchInfo.getBatchName(),null,null,0,printBatchInfo.getUserID(),requests);
			batches.add(batch);
		}
		return batches;
	}

	@Override
	public List<PrintBatchDetails> getAllPrintBatchDetails() {
		List<PrintBatchDetails> details = new LinkedList<>();
		for(PrintBatchInfo printBatchInfo : printBatchRepository.findAll()){
			// The item count is the number of stored overlay rows for the batch.
			int numItems = printOverlayRequestRepository.findAllByBatchID(printBatchInfo.getBatchID()).size();
			PrintBatchDetails detail = new PrintBatchDetails(printBatchInfo.getBatchID(),
					printBatchInfo.getBatchName(),
					printBatchInfo.getBatchDate(),
					new ConfigId(printBatchInfo.getModelID().intValue()),
					numItems,
					printBatchInfo.getPrintingStatus(),
					printBatchInfo.getUserID());
			details.add(detail);
		}
		return details;
	}

	@Override
	public List<PrintResponse> getPrintBatchInfo(int batchID) {
		List<PrintResponse> responses = new LinkedList<>();
		List<PrintOverlayRequest> printOverlays = printOverlayRequestRepository.findAllByBatchID(batchID);
		for(PrintOverlayRequest printOverlay : printOverlays){
			ConfigId modelId = new ConfigId(printOverlay.getModelID());
			String name = "";
			try {
				// If the item lookup fails, the error is logged and the response is still added
				// with an empty name.
				name = itemService.getItem(new ValidItemId(printOverlay.getItemID())).getItemPropertyString(SystemDefinedItemProperty.ITEM_NAME);
			} catch (ItemException e) {
				log.error("E90031 : problem in getting item name", e);
			}
			PrintResponse response = new PrintResponse(printOverlay.getRequestID(), new ItemId(printOverlay.getItemID()), modelId,
					printOverlay.getNoOfCopies(), name, printOverlay.getPrintState(),
					printOverlay.getLastPrintedTime(), printOverlay.getCreatedTime());
			responses.add(response);
		}
		return responses;
	}

	@Override
	@Transactional
	public void deletePrintBatches(List<Integer> batchIDs) {
		// Rows are deleted first; then each listed id is dropped from the in-memory
		// changed-sticker store, even an id with no stored batch.
		printBatchRepository.deleteAllByBatchIDIn(batchIDs);
		batchIDs.forEach(changedSticker::removeChangedStickerBatchFromMemory);
	}

	@Override
	@Transactional
	public List<PrintOverlayRequest> saveStickers(PrintBatch printBatch) throws PrintStickersException {
		// 1. Parse the request
		if(printBatch == null){
			throw new PrintStickersException("The PrintBatch object is null");
		}
		int batchID = printBatch.getBatchId();
		if(printBatch.getRequests() == null){
			throw new PrintStickersException("The PrintBatch is empty, PrintRequests have not been loaded.");
		}
		// Requests without a model get model 0 before any comparison or copy, so later
		// getModelId().getId() calls have a value to read.
		printBatch.getRequests().stream().filter(printRequest -> printRequest.getModelId() == null).forEach(printRequest -> printRequest.setModelId(new ConfigId(0)));
		// Working copy: requests matched to stored rows are removed from it, and the rest are
		// inserted as new rows.
		List<PrintRequest> newPrintRequests = new LinkedList<>(printBatch.getRequests());
		List<PrintOverlayRequest> changedPrintRequests = new LinkedList<>();
		PrintBatchInfo printInfo;
		// A positive batch id means an existing batch; zero or less creates a new header.
		if(batchID > 0){
			for(PrintOverlayRequest dbRequests : getPrintBatchFromDB(batchID)){
				for (PrintRequest printRequest : newPrintRequests){
					// Example: stored rows 10 and 11 with incoming requests 10 and 0 give row 10
					// updated to the incoming model and copies in state CHANGED, row 11 left as it
					// is, and request 0 inserted as a new row. The remove comes just before the
					// break, so the inner loop never goes on over the changed list.
					if (printRequest.getRequestId() == dbRequests.getRequestID()){
						dbRequests.setModelID(printRequest.getModelId().getId());
						dbRequests.setNoOfCopies(printRequest.getNumOfCopies());
						dbRequests.setPrintState(PrintState.STATE_CHANGED);
						changedPrintRequests.add(dbRequests);
						newPrintRequests.remove(printRequest);
						break;
					}
				}
			}
			// Mark the existing batch as changed
			printInfo = printBatchRepository.findOne(batchID);
			printInfo.setPrintingStatus(PrintState.STATE_CHANGED);
			// The batch model is recomputed from all incoming requests, not only the new ones.
			printInfo.setModelID(getBatchModel(new LinkedList<>(printBatch.getRequests())));
		} else {
			printInfo = genPrintBatchInfo(printBatch.getBatchName(), new LinkedList<>(printBatch.getRequests()),printBatch.getUserID());
		}
		// Create new entries for the new items to be stored in DB 
		List<PrintOverlayRequest> newPrintOverlays= new LinkedList<>();
		for(PrintRequest printRequest : newPrintRequests){
			// A request without an item id stops the whole save with an exception.
			verifyItemIdExists(printRequest.getItemId());
			PrintOverlayRequest printOverlayRequest = new PrintOverlayRequest(printInfo,printRequest.getItemId().getItemId(), printRequest.getModelId().getId());
			printOverlayRequest.setNoOfCopies(printRequest.getNumOfCopies());
			printOverlayRequest.setPrintState(PrintState.STATE_NEW);
			printOverlayRequest.setCreatedTime(new Date());
			newPrintOverlays.add(printOverlayRequest);
		}
		// 2. save the print batch info and the print overlay requests
		printBatchRepository.save(printInfo);
		printOverlayRequestRepository.save(changedPrintRequests); 
		printOverlayRequestRepository.save(newPrintOverlays); 
		// 3. returning the saved list with the batchID to be printed
		changedPrintRequests.addAll(newPrintOverlays);
		return changedPrintRequests ;
	}
	
	@Override
	@Transactional
	public int savePrintBatch(PrintBatch printBatch) throws PrintStickersException {
		List<PrintOverlayRequest> savedBatchList = saveStickers(printBatch);
		// 0 means nothing was saved; otherwise the id comes from the header of the first saved
		// row.
		if(savedBatchList == null || savedBatchList.isEmpty()){
			return 0;
		}
		PrintOverlayRequest request = savedBatchList.get(0);
		return request.getBatchID().getBatchID();
	}
	
	private void verifyItemIdExists(ItemId itemID) throws PrintStickersException{
		// Checks only that an id is present and non-empty; the item itself is not looked up.
		if(itemID == null || itemID.getItemId().isEmpty()){
			throw new PrintStickersException("ItemID in new print request can't be empty");
		}
	}
	
	@Override
	@Transactional
	public int printStickers(PrintBatch printBatch,boolean isNew) throws PrintStickersException {
		try {
			// 1. parse the request
			if(printBatch == null){
				throw new PrintStickersException("The PrintBatch object is null");
			}
			int batchId = 0;
			List<PrintOverlayRequest> stickersToPrint = null;
			// For a new print, the batch is saved and marked PRINTED before it is queued.
			if(isNew){
				stickersToPrint = saveStickers(printBatch);
				if(stickersToPrint != null && !stickersToPrint.isEmpty()){
					saveBatchPrinted(stickersToPrint.get(0).getBatchID());//Updating the status of printBatch info
					batchId = stickersToPrint.get(0).getBatchID().getBatchID();
				}
			}
			List<OverlayPrintRequest> printRequests =new LinkedList<>();
			// 2. if the batch has no requests loaded, create requests from the stored db objects
			if(printBatch.getRequests() == null){
				List<PrintOverlayRequest> requestsFromDB = getPrintBatchFromDB(printBatch.getBatchId());
				//Updating the status of printBatch info
				saveBatchPrinted(requestsFromDB.get(0).getBatchID());
				for(PrintOverlayRequest pr : requestsFromDB){
					printRequests.add(new OverlayPrintRequest(printBatch.getHostName(),printBatch.getPrinterName(),printBatch.getStartPosition(),pr));
				}
			} else if(stickersToPrint != null){
				printRequests = generateSavedOverlaysRequests(printBatch,stickersToPrint);
			} else {
				// Print without saving: the rows are built in memory and never stored.
				printRequests = generateOverlaysRequests(printBatch);
			}
			// 3. send print request to queue
			try {
				pq.add(printRequests);
				if(printBatch.getBatchId() > 0){
					changedSticker.removeChangedStickerBatchFromMemory(printBatch.getBatchId());
				}
			} catch (Exception e) {
				log.error("E90027 : Error in print overlay request: {}",e.getMessage(),e);
			}
			
			// Falls back to the incoming id when this call saved nothing, for example when isNew
			// is false.
			if(batchId == 0){
				batchId = printBatch.getBatchId();
			}
			return batchId;
		} catch (Exception e) {
			log.error("E90064 : Failed to print the batch : {}", e.getMessage(), e);
			throw e;
		}
		
	}
	private List<PrintOverlayRequest> getPrintBatchFromDB(int batchID) throws PrintStickersException{
		List<PrintOverlayRequest> printRequestsDB= printOverlayRequestRepository.findAllByBatchID(batchID);
		// Only a null result counts as a missing batch; an empty list is returned as it is.
		if(printRequestsDB == null){
			throw new PrintStickersException("The batchId "+batchID+ " does not exist in the DB");
		}
		return printRequestsDB;
	}
	
	/**
	 * Changes the given header to PRINTED and saves it.
	 */
	private void saveBatchPrinted(PrintBatchInfo printInfo){
		printInfo.setPrintingStatus(PrintState.STATE_PRINTED);
		printBatchRepository.save(printInfo);
	}
	
	private List<OverlayPrintRequest> generateOverlaysRequests(PrintBatch printBatch) throws PrintStickersException {
		List<OverlayPrintRequest> listOverlayRequest = new ArrayList<>();
		// 1. generate requests
		for(PrintRequest printRequest: printBatch.getRequests()){
			if(printRequest.getModelId() == null){
				printRequest.setModelId(new ConfigId(0));
			}
			verifyItemIdExists(printRequest.getItemId());
			// Each request gets its own fresh, unsaved header, so these rows belong to no stored
			// batch.
			PrintBatchInfo printInfo = new PrintBatchInfo();
			PrintOverlayRequest pr = new PrintOverlayRequest(printInfo,printRequest.getItemId().getItemId(), printRequest.getModelId().getId());
			pr.setNoOfCopies(printRequest.getNumOfCopies());
			listOverlayRequest.add(new OverlayPrintRequest(printBatch.getHostName(),printBatch.getPrinterName(),printBatch.getStartPosition(),pr));
		}
		return listOverlayRequest ;
	}
	
	private List<OverlayPrintRequest> generateSavedOverlaysRequests(PrintBatch printBatch, List<PrintOverlayRequest> printOverlayRequests){
		// One OverlayPrintRequest per saved row; all of them share the batch's host, printer and
		// start position.
		return printOverlayRequests.stream().map(pro ->new OverlayPrintRequest(printBatch.getHostName(),printBatch.getPrinterName(),printBatch.getStartPosition(),pro)).collect(Collectors.toList());
	}

	@Override
	@Transactional
	public void deletePrintRequests(List<PrintRequest> printRequests) {
		printRequests.forEach(request -> {
			// Ids with no stored row are skipped.
			if(printOverlayRequestRepository.exists(request.getRequestId())){
				printOverlayRequestRepository.delete(request.getRequestId());
			}
		});
	}
	
	@Override
	@Transactional
	public void addPFIBatch(List<OverlayPrintRequest> printRequests){
		// set the batch id for auto print requests, all in one PFI batch
		List<PrintOverlayRequest> dbPrintRequests = new LinkedList<>();
		// The batch name is the PFI prefix parameter, an underscore, and the current time
		// formatted with the suffix parameter as a SimpleDateFormat pattern.
		String batchSuffix = new SimpleDateFormat(systemParameter.getString(SystemParameters.PFI_PRINT_BATCH_SUFFIX)).format(new Date());
		// The user id is empty; an empty request list gives a null header, and then nothing is
		// stored.
		PrintBatchInfo pInfo = genPrintBatchInfo(systemParameter.getString(SystemParameters.PFI_PRINT_BATCH_PREFIX)+"_"+batchSuffix, new LinkedList<>(printRequests),"");
		if( pInfo != null){
			for(OverlayPrintRequest request: printRequests){
				PrintOverlayRequest dbPrintRequest = request.getDbPrintRequest();
				// Each row is attached to the one new header before saving.
				dbPrintRequest.setBatchID(pInfo);
				dbPrintRequests.add(dbPrintRequest);
			}
			printBatchRepository.save(pInfo);
			printOverlayRequestRepository.save(dbPrintRequests);
			// The list is queued only when the auto-print parameter is set. The status becomes
			// PRINTED only after the queue accepts the list; otherwise it stays NEW.
			if(systemParameter.getBoolean(SystemParameters.AUTO_PRINT_PFI_PRINT)){
				try {
					pq.add(printRequests);
					pInfo.setPrintingStatus(PrintState.STATE_PRINTED);
					printBatchRepository.save(pInfo);
				} catch (Exception e) {
					log.error("E90033 : Error in print overlay request: {}",e.getMessage(),e);
				}
			}
		}

	}

	@Override
	public void generateAutoOverlay(PricerLabel label, PLRequest request, ESLProperties eslProperties) throws ItemNotExistException {
		// System automatic request
		if(request.getRequestType().isUpdateOrLink()){
			// An item association is needed
			MultiLink ml = pricerLabelService.getMultiLink(request.getBarcode());
			if(ml==null){
				return;
			}
			Set<ValidItemId> itemIdSet = ml.getItemIdSet();
			// if no item return
			if(itemIdSet==null || itemIdSet.isEmpty()){
				return;
			}
			// The first id the set's iterator yields is used; when there are several ids, which
			// one that is depends on the set.
			ItemId itemId = itemIdSet.iterator().next();
			// if Main iid is null return
			if (itemId==null){
				return;
			}
			ConfigId cid = request.getConfigId();
			// A config id of -1 is skipped.
			if (cid.getId()==-1){
				log.debug("D44009 : Automatic printing of label is not possible for {}. It is probably an IR Key",label.getBarcode());
				return;
			}
			ESLModel model = configService.getModel(cid);
			ESLView v = model.getOverlayView();
			if (v != null){
				ESLFieldGenerator fieldGen = PricerApplicationContextHolder.getBean(ESLFieldGenerator.class);
				Map<Integer,LinkProperties> linkOrderMap = PLDBManager.getInstance().getLinkPropertiesByOrder(request.getBarcode());
				// The overlay data is generated with transmission set to never and a no-op waiter,
				// and only its value check string is kept for comparison.
				String newOvlData = fieldGen.generateESLData(null,
						model, v,
						ESLFieldGenerator.LinkOrderMapBuilder.build(itemService.getItem(itemId)),
						linkOrderMap, eslProperties,
						TransmissionPriority.NeverTransmit, false, new PLRequestWaitererNoOp(), false).getValueCheckString();
				String previousOvlData = label.getLastOverlayData();
				
				// LastOvlData is different from newData and at least a displayable data exists 
				if (previousOvlData ==null || previousOvlData.length()==0){
					if (newOvlData.length()>0){
						log.debug("D43639 : AutoOverlay inserting LastOvlData {} for : {}", newOvlData, request.getBarcode());
						label.setLastOverlayData(newOvlData);
					}
				} else if (!newOvlData.equals(previousOvlData)){
					log.debug("D43640 : AutoOverlay updating LastOvlData {} and AutoPrintRequest generated for : {}", newOvlData,request.getBarcode());
					label.setLastOverlayData(newOvlData);
					csQueue.add(request,itemId);
					alertService.addOnlyAlert(new ServerAlert(AlertSeverity.INFO, AlertName.Stickers, true,
							"alert.message.stickers.auto.print"));
				}
				
			} else {
				log.debug("D43641 : No OverlayView found for: {}",request.getBarcode());
			}
		}
	}

	@Override
	@Transactional
	public void savePrintOverlayRequests(List<PrintOverlayRequest> printOverlayRequests) {
		// Stores the rows as given, with no check or state change.
		printOverlayRequestRepository.save(printOverlayRequests);
	}


}
