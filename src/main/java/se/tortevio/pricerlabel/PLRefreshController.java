/*
 * Queues update requests that refresh labels linked to items. refreshAll passes a null item, which
 * refreshItem treats like an empty master id, so it fetches every multi-link from the database
 * manager; otherwise only the links for that item are fetched. Each link becomes one UPDATE
 * request carrying the link's barcode and config id, placed on the shared request queue.
 */
package se.tortevio.pricerlabel;

import java.util.Collection;

import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

@Component("PLRefreshController")
public class PLRefreshController {

    public void refreshAll(boolean activeRefresh) {
        refreshItem((ValidItemId) null, activeRefresh);
    }

    public void refreshItem(ValidItemId itemId, boolean activeRefresh) {
        Collection<MultiLink> links;

        // ItemId is empty and will be ignored
        if (itemId == null || itemId.getMasterId() == null || itemId.getMasterId().isEmpty()) {
            links = PLDBManager.getInstance().getAllMultiLinks();
        } else {
            links = PLDBManager.getInstance().getMultiLinksByItem(itemId);
        }

        for (MultiLink multiLink : links) {
            refreshLink(multiLink, activeRefresh);
        }
    }

    public void refreshLink(MultiLink multiLink, boolean activeRefresh) {
        // When activeRefresh is true the request gets Update priority; when it is false it gets
        // UpdateBatch.
        PLRequest request = new PLRequest(PLRequestType.UPDATE, multiLink.getBarcode(), activeRefresh ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
        request.setConfigId(multiLink.getConfigId());
        PLRequestQueue.getInstance().enqueue(request);
    }
}
