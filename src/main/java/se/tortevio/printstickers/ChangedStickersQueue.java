/*
 * Passes each pair of a label request and the item it should now show from producers to a
 * consumer. add wraps both in one element and pushes it onto a named PricerBlockingQueue, and
 * waitForElement returns whatever that queue yields; ChangedStickersService reads it in its run
 * loop.
 */
package se.tortevio.printstickers;

import java.beans.ConstructorProperties;

import lombok.Data;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.pricerlabel.PLRequest;

@Component
public class ChangedStickersQueue {
    private PricerBlockingQueue<ChangedStickerQueueElement> changedStickersQueue = new PricerBlockingQueue<>("ChangedStickersQueue");

    public void add(PLRequest plRequest, ItemId newItemId){
        changedStickersQueue.add(new ChangedStickerQueueElement(plRequest, newItemId));
    }

    public ChangedStickerQueueElement waitForElement(){
        return changedStickersQueue.waitForElement();
    }

    @Data
    class ChangedStickerQueueElement{
        private PLRequest plRequest;
        private ItemId itemId;

        @ConstructorProperties({"plRequest", "itemId"})
        public ChangedStickerQueueElement(PLRequest plRequest, ItemId itemId) {
            this.plRequest = plRequest;
            this.itemId = itemId;
        }
    }
}
