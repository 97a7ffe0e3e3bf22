/*
 * Gathers changed-item label requests into one pending print batch per label configuration and
 * saves each change at once. The run loop takes queue elements and passes them to
 * createAutoPrintOverlay. Under batchContainerLock, that method finds or creates the batch, adds
 * or updates the item's request, saves the batch through StickersServiceInternal and copies the
 * stored ids back. removeChangedStickerBatchFromMemory takes the same lock to drop a batch.
 */
package se.tortevio.printstickers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.item.ItemDBManager;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintRequest;

@Service("ChangedStickersService")
public class ChangedStickersService implements Runnable {
    private static final Logger log = LogManager.getLogger(ChangedStickersService.class);
    private ReentrantLock batchContainerLock = new ReentrantLock();

    private final ChangedStickersQueue csq;
    private final SystemParameterInternal systemParameter;
    /**
     * Holds one in-memory batch per label configuration; a new batch only enters this map once
     * saving it has produced a batch id.
     */
    private Map<ConfigId, PrintBatch> batchContainer = new HashMap<>();

    @Autowired
    public ChangedStickersService(ChangedStickersQueue csq, SystemParameterInternal systemParameterInternal) {
        this.csq = csq;
        this.systemParameter = systemParameterInternal;
    }

    private void createAutoPrintOverlay (PLRequest plRequest, ItemId newItemId){
        PrintRequest stickerOverlay = null;
        PrintBatch batch;
        batchContainerLock.lock();
        try {
            if (batchContainer.containsKey(plRequest.getConfigId())) {
                batch = batchContainer.get(plRequest.getConfigId());
                // Item ids are compared exactly here, so a second change for the same item in this
                // batch reuses its request instead of duplicating it.
                stickerOverlay = batch.getRequests().stream().filter(element -> element.getItemId().getItemId().equals(newItemId.getItemId())).findFirst().orElse(null);
            } else {
                batch = new PrintBatch(generateChangedStickersBatchName(plRequest), "", "", 0, null);
                batch.setRequests(new LinkedList<>());
            }

            // The copy count is recomputed on every change, so an existing request is overwritten
            // with the current number of linked labels, not incremented.
            int numOfCopies = getNumOfCopiesForItem(plRequest, newItemId);
            if (stickerOverlay == null){
                stickerOverlay = new PrintRequest(new ItemId(newItemId.getItemId()), plRequest.getConfigId(), numOfCopies);
                batch.getRequests().add(stickerOverlay);
            } else {
                stickerOverlay.setNumOfCopies(numOfCopies);
            }

            try {
                // Saving under the lock stops a second change for this configuration from starting
                // another batch before this one gets an id. If saving throws, the error is only
                // logged and a newly created batch is not stored.
                saveDBInformationInMemory(PricerApplicationContextHolder.getBean(StickersServiceInternal.class).saveStickers(batch), stickerOverlay, batch);
            } catch (PrintStickersException e) {
                log.error("E90038 : Problem in saving batch: {}", e.getMessage(), e);
            }
        } finally {
            batchContainerLock.unlock();
        }
    }

    private void saveDBInformationInMemory(List<PrintOverlayRequest> list, PrintRequest stickerOverlay, PrintBatch batch){
        // Only a request not yet stored takes an id from the saved rows; item ids match ignoring
        // case, and if several rows match, the last one wins.
        if (stickerOverlay.getRequestId() <= 0)
            list.stream().filter(element -> element.getItemID().equalsIgnoreCase(stickerOverlay.getItemId().getItemId())).forEach(element -> {
                stickerOverlay.setRequestId(element.getRequestID());});
        // A batch without an id yet takes it from the first saved row and is registered under that
        // row's model id, which later changes look up.
        if (batch.getBatchId() <= 0){
            batch.setBatchId(list.get(0).getBatchID().getBatchID());
            batchContainer.put(new ConfigId(list.get(0).getModelID()), batch);
        }
    }

    private String generateChangedStickersBatchName(PLRequest plRequest){
        // Builds prefix_model_time: with prefix parameter P, model name M and suffix pattern HHmm,
        // a change at 14:30 gives P_M_1430.
        String suffix = new SimpleDateFormat(systemParameter.getString(SystemParameters.AUTO_PRINT_BATCH_SUFFIX)).format(new Date());
        String modelName = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class).getModel(plRequest.getConfigId()).getName();
        return systemParameter.getString(SystemParameters.AUTO_PRINT_BATCH_PREFIX) + "_" + modelName + "_" + suffix;
    }

    private int getNumOfCopiesForItem(PLRequest plRequest, ItemId itemId){
        // Falls back to one copy when ItemDBManager does not know the item.
        int numOfCopies = 1;
        try {
             numOfCopies = ItemDBManager.getSingleton().getNumberOfLinkedLabels(itemId, plRequest.getConfigId());
        } catch (ItemNotExistException e){
            log.error("E90066 : Problem in finding the amount of labels that linked to the item ", e);
        }
        return numOfCopies;
    }

    public void removeChangedStickerBatchFromMemory(int batchId){
        batchContainerLock.lock();
        try {
            for (Iterator<Map.Entry<ConfigId, PrintBatch>> iter = batchContainer.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<ConfigId, PrintBatch> element = iter.next();
                if (element.getValue().getBatchId() == batchId) {
                    // The map is changed directly, not through the iterator, so the loop must stop
                    // here; advancing the fail-fast iterator afterwards would throw
                    // ConcurrentModificationException.
                    batchContainer.remove(element.getKey());
                    break;
                }
            }
        } finally {
            batchContainerLock.unlock();
        }
    }

    @Override
    public void run(){
        while(true) {
            try {
                ChangedStickersQueue.ChangedStickerQueueElement element = csq.waitForElement();
                createAutoPrintOverlay(element.getPlRequest(), element.getItemId());
            } catch (Exception e){
                log.error("E90194 : Exception in processing changed sticker request.", e);
            }
        }
    }
}
