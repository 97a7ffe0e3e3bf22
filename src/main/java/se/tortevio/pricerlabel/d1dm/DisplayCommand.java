/*
 * Base for commands that push views to a label. It walks the label's pending view list, generates
 * field data for each view, has the subclass turn that data into a transmission request, and sends
 * the first request that carries data. Subclasses must override createPlftRequest and
 * getRegisterSource, which throw here, and may override createTransmissionParameters and
 * onFieldDataGenerated. When nothing is sent and preloading is allowed, a preload request is
 * enqueued if an item linked to the label has a future update time. buildViewList turns a model
 * and items into a ViewList after checking that each item label has a PRICE view.
 */
package se.tortevio.pricerlabel.d1dm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.item.ItemProxyImpl;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.dm.TransmissionParameters;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLastSentView;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class DisplayCommand extends AbstractCommand {

    private static final Logger logger = LogManager.getLogger(DisplayCommand.class);

    protected DisplayCommand(PricerLabel label, CommonServices services) {
        super(label, services);
    }

    protected ViewList buildViewList(
            ESLModel model, Map<Integer, Item> items, boolean handleLabelFormatChange)
            throws ESLFailStateException {
        List<String> itemLabels;
        // Multi-item models: the array has one slot per link position and is filled by map key;
        // positions without an item stay null. For example, 3 positions with items at keys 0 and 2
        // give [label0, null, label2], while a key of 3 or more fails with
        // ArrayIndexOutOfBoundsException.
        if (model.isMultiItemSupported()) {
            String[] labels = new String[model.getLinkPositions().size()];
            for (Map.Entry<Integer, Item> itemEntry : items.entrySet()) {
                labels[itemEntry.getKey()] = services.getConfigService().getItemLabel(itemEntry.getValue());
            }
            itemLabels = Arrays.asList(labels);
        } else {
            // Single-item models need at least one item; with several, only the first value the
            // map iterates is used.
            if (items == null || items.size() < 1) {
                logger.warn("L45392 : Item may not be null when fetching view list, returning null will fail esl.");
                throw new ESLFailStateException("Item may not be null when fetching view list, returning null will fail esl.");
            }
            itemLabels = new ArrayList<>();
            Item item = items.values().iterator().next();
            itemLabels.add(services.getConfigService().getItemLabel(item));
        }
        // make sure only existing PRICE ESL views are present
        for (String itemLabel : itemLabels) {
            // Null labels, from unfilled link positions, are skipped; every other label must have
            // a PRICE view in the model.
            if (itemLabel != null && !model.containsViewForIPF(ViewType.PRICE, itemLabel)) {
                throw new ESLFailStateException("Internal error: PRICE view not found for ipf " + itemLabel);
            }
        }
        return ViewList.fromModel(model, itemLabels, services, handleLabelFormatChange);
    }

    private void schedulePreload(PLRequestType requestType) {
        // The preload request goes onto the shared request queue; nothing is queued when none was
        // built.
        findPreloadRequest(requestType).ifPresent(preloadRequest -> PLRequestQueue.getInstance().enqueue(preloadRequest));
    }

    private Optional<PLRequest> findPreloadRequest(PLRequestType requestType) {
        ESLType eslType = services.getConfigService().getType(getDriver().getType());
        // Type-level support is checked first, so labels that cannot preload never reach the
        // multi-link lookup or the type check below.
        if (!eslType.supportsPreloading(getBarcode())) {
            return Optional.empty();
        }

        // Only the two preload request types are accepted; any other type is an internal error.
        if (requestType != PLRequestType.FORCED_PRELOAD && requestType != PLRequestType.PRELOAD) {
            logger.error("L65652 : Internal error, wrong preload type supplied: " + requestType);
            throw new IllegalArgumentException("Internal error, wrong preload type supplied: " + requestType);
        }
        MultiLink multiLink = PLDBManager.getInstance().getMultiLink(getBarcode());
        if(multiLink != null && multiLink.getItemIds() != null) {
			// The first linked item with a next future update time produces the request, so at
			// most one preload request is built however many items qualify.
			for (Map.Entry<Integer, ValidItemId> itemIdEntry : multiLink.getItemIds().entrySet()) {
				if (ItemProxyImpl.getSingleton().getNextFutureUpdateTime(itemIdEntry.getValue()) != null) {
					PLRequest preloadReq = new PLRequest(requestType, getBarcode(), TransmissionPriority.Preload);
					preloadReq.setConfigId(multiLink.getConfigId());
					// The label is registered as a waiter on the preload request, and the request
					// carries the multi-link's config id.
					preloadReq.registerWaiter(label);
					return Optional.of(preloadReq);
				}
			}
        }
        return Optional.empty();
    }

	protected CommandState dispatchCommand(PLRequest request, ESLModel eslModel, Map<Integer, Item> items, Map<Integer, LinkProperties> linkProperties, ESLProperties eslProperties, boolean queuePreload) throws TransmissionRequestAddException, ESLFailStateException {
	    // true means a request went out and a response is awaited; false means nothing needed
	    // sending.
	    if (trySendViews(request, eslModel, items, linkProperties, eslProperties, queuePreload)) {
	        return CommandState.WAITING_FOR_RESPONSE;
	    } else {
	        return CommandState.DONE_PROCESS_NEXT;
	    }
	}
	
    protected CommandState dispatchCommand(PLRequest request, ESLModel eslModel, Map<Integer, Item> items, Map<Integer, LinkProperties> linkProperties, ESLProperties eslProperties) throws TransmissionRequestAddException, ESLFailStateException {
    	// This overload always allows a preload to be queued when no view is sent.
    	return dispatchCommand(request, eslModel, items, linkProperties, eslProperties, true);
    }
	
	protected boolean trySendView(PLRequest request, ESLModel eslModel, Map<Integer, Item> items, Map<Integer, LinkProperties> linkProperties, ESLProperties eslProperties) throws TransmissionRequestAddException, ESLFailStateException  {
		return trySendViews(request, eslModel, items, linkProperties, eslProperties, true);
	}
	
	/**
	 * Hook that sees every generated field data before request creation, including data for views
	 * later skipped because their request has no data.
	 */
	protected void onFieldDataGenerated(ESLFieldData fieldData) {
		
	}

	protected boolean trySendViews(PLRequest request, ESLModel eslModel, Map<Integer, Item> items, Map<Integer, LinkProperties> linkProperties, ESLProperties eslProperties, boolean queuePreload) throws ESLFailStateException, TransmissionRequestAddException {
		boolean sent = false;
		Optional<ESLView> viewOpt;
		// send the first pending view that produces data
		while ((viewOpt = label.getViewList().takeNextPendingView()).isPresent()) {
			ESLView view = viewOpt.get();
            // Generation is told whether the request is a preload and whether it is a LINK
            // request, besides the model, items, link properties and ESL properties.
            ESLFieldData fieldData = PricerApplicationContextHolder.getBean(ESLFieldGenerator.class).generateESLData(getBarcode(),
					eslModel, view, items, linkProperties, eslProperties, request.getPriority(),
					request.getRequestType().isPreload(), label,
					request.isOfType(PLRequestType.LINK));
			onFieldDataGenerated(fieldData);
			// The register source comes from the subclass, so a subclass that does not override
			// getRegisterSource fails here.
			byte registerType = view.getESLRegister(getRegisterSource());
			PLFTRequest plftRequest = createPlftRequest(request, eslModel,
					view, fieldData, registerType, createTransmissionParameters(request, view));
			if (!plftRequest.getData().hasData()) {
				continue;
			}
			sendRequest(plftRequest);
			// The last-sent-view record is replaced rather than added to, so it always holds only
			// the most recent view and register sent for this request.
			request.discardCommandData(PLRequestTypeDataLastSentView.class);
			request.addCommandData(new PLRequestTypeDataLastSentView(view, registerType));
			logger.trace("L42604 : {} Sending for Request ID: {}", getBarcode(), plftRequest.getId());
			sent = true;
			// At most one request is sent per call; views still pending stay in the list for later
			// calls.
			break;
		}
		// Preloading is considered only when no view was sent and the caller allowed it.
		if (queuePreload && !sent) {
			ESLType eslType = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class)
					.getType(getBarcode().getPLTypeId());
			// A preload is scheduled only when the label supports page switching, its type
			// supports preloading, and it is either not yet preloaded or its model is multi-item.
			if (label.supportsPageSwitching() && eslType.supportsPreloading(getBarcode())
					&& (!label.isPreloaded() || eslModel.isMultiItemSupported())) {
				// Link or forced-update requests lead to FORCED_PRELOAD; every other request type
				// leads to PRELOAD.
				schedulePreload(request.getRequestType().isLinkOrForcedUpdate() ? PLRequestType.FORCED_PRELOAD : PLRequestType.PRELOAD);
			}
		}
		return sent;
	}

	protected TransmissionParameters createTransmissionParameters(PLRequest request, ESLView eslView) {
		// By default views are sent with plain transmission parameters; subclasses such as unlink
		// commands set their own.
		return new TransmissionParameters();
	}

	protected PLFTRequest createPlftRequest(PLRequest request, ESLModel eslModel, ESLView eslView, ESLFieldData fieldData, int registerType, TransmissionParameters transmissionParameters) throws ESLFailStateException {
		throw new PricerRuntimeException("Internal error, should be handled in sub-class");
	}
	protected ESLView.RegisterSource getRegisterSource() {
		throw new PricerRuntimeException("Internal error, should be handled in sub-class");
	}
}
