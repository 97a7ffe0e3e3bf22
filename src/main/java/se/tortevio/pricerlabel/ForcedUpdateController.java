/*
 * Queues FORCED_UPDATE requests onto the shared request queue at the caller's priority. Targets
 * are every stored multi-link, one given multi-link, a bare barcode, or only the multi-links
 * waiting for an update or failed. Every path goes through one private helper, which builds the
 * request, sets its config id and enqueues it.
 */
package se.tortevio.pricerlabel;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.serverapi.ec.ConfigId;

public final class ForcedUpdateController {
    private static final Logger logger = LogManager.getLogger(ForcedUpdateController.class);

    public static void forceUpdateAll(TransmissionPriority transmissionPriority) {
        for (final MultiLink multiLink : PLDBManager.getInstance().getAllMultiLinks()) {
            enqueueForcedUpdate(multiLink.getBarcode(), multiLink.getConfigId(), transmissionPriority);
        }
    }

    public static void forceUpdate(final MultiLink multiLink, TransmissionPriority transmissionPriority) {
        enqueueForcedUpdate(multiLink.getBarcode(), multiLink.getConfigId(), transmissionPriority);
    }


    /**
     * Single builder for every forced update, so all entry points produce the same request shape.
     */
    private static void enqueueForcedUpdate(ValidESLBarcode barcode, ConfigId configId, TransmissionPriority transmissionPriority) {
        PLRequest plRequest = new PLRequest(PLRequestType.FORCED_UPDATE, barcode, transmissionPriority);
        plRequest.setConfigId(configId);
        PLRequestQueue.getInstance().enqueue(plRequest);
    }

    /**
     * With no multi-link at hand, the request carries a ConfigId of -1 instead of a link's own
     * config id.
     */
    public static void forceUpdate(final ValidESLBarcode barcode, TransmissionPriority transmissionPriority) {
        enqueueForcedUpdate(barcode, new ConfigId(-1), transmissionPriority);
    }

    /**
     * Labels waiting for an update are collected first and failed ones after, and they are
     * enqueued in that order.
     */
    public static void forceUpdateNotOk(TransmissionPriority transmissionPriority) {
        PLDBManager dbManager = PLDBManager.getInstance();
        final List<MultiLink> multiLinks = new ArrayList<MultiLink>();
        multiLinks.addAll(dbManager.getMultiLinksByState(ESLState.WAITING_FOR_UPDATE));
        multiLinks.addAll(dbManager.getMultiLinksByState(ESLState.FAILED));

        for (final MultiLink multiLink : multiLinks) {
            logger.debug("D42351 : Adding the PL State with Not OK State in the Queue for " + multiLink.getBarcode());
            enqueueForcedUpdate(multiLink.getBarcode(), multiLink.getConfigId(), transmissionPriority);
        }
    }

}
