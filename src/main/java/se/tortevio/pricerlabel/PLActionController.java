/*
 * Turns label and item actions into queued work: it evicts items from the item cache, hands
 * refreshes to PLRefreshController and forced updates to ForcedUpdateController, and enqueues
 * PLRequest objects on the shared PLRequestQueue singleton. Links are looked up through the
 * injected PLDBManager or the PricerLabelServiceImpl singleton. Property updates enqueue two
 * requests in a fixed order, the property change first and then an UPDATE carrying the link's
 * config id, and return PENDING while the result arrives through the callbacks.
 */
package se.tortevio.pricerlabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.cloud.CloudLabelUpdateService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataEslProperties;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLinkProperties;
import se.tortevio.pricerlabel.request.PLRequestTypeDataRegister;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.pricerlabel.service.PricerLabelServiceImpl;
import se.tortevio.r3_3.remote.IRKey;
import se.tortevio.serverapi.ec.ConfigId;

@Component("PLActionController")
public class PLActionController {

	private static final Logger log = LogManager.getLogger(PLActionController.class);
	private final ItemServiceInternal itemService;
	@Autowired
	@Qualifier("PLDBManager")
	private PLDBManager plDbManager;
	private final ItemPropertyServiceInternal itemPropertyService;
	private final PricerLabelDao pricerLabelDao;
	private final CloudLabelUpdateService cloudLabelUpdateService;

	@Autowired
	public PLActionController(final ItemServiceInternal itemService, final CloudLabelUpdateService cloudLabelUpdateService,
			final ItemPropertyServiceInternal itemPropertyService, final PricerLabelDao pricerLabelDao) {
		this.itemService = itemService;
		this.cloudLabelUpdateService = cloudLabelUpdateService;
		this.itemPropertyService = itemPropertyService;
		this.pricerLabelDao = pricerLabelDao;
	}

	/**
	 * The whole item cache is emptied first so the full refresh reads current item data.
	 */
	public void refreshAll(final boolean activeRefresh) {
		final PLRefreshController plrc = new PLRefreshController();

		// Remove all items from the cache when refreshing them all
		itemService.clearItemCache();

		plrc.refreshAll(activeRefresh);
	}

	public void forceUpdateLinked(final ValidESLBarcode barcode, final TransmissionPriority priority) {
		final MultiLink pll = plDbManager.getMultiLink(barcode);
		// With no link there is nothing to update; the label's dirty flag is dropped and no request
		// is queued.
		if (pll == null) {
			log.warn("L46305 : {} Trying to force update ESL for which no link exists", barcode);
			pricerLabelDao.deleteByBarcode(barcode);
			return;
		}

		// Each linked item is evicted so the forced update reads its data fresh.
		pll.getItemIdSet().forEach(itemService::removeItemFromCache);

		ForcedUpdateController.forceUpdate(pll, priority);
	}

	public void clearCacheAndForceUpdate(final TransmissionPriority priority) {
		// Remove all items from the cache when refreshing them all
		itemService.clearItemCache();

		// Unlike forceUpdateAll below, this empties the item cache and calls forceUpdateAll on the
		// controller.
		ForcedUpdateController.forceUpdateAll(priority);
	}

	public void forceUpdateAll(final TransmissionPriority priority) {
		// Delegates to forceUpdateNotOk and leaves the item cache as is; which labels it covers is
		// decided by ForcedUpdateController.
		ForcedUpdateController.forceUpdateNotOk(priority);
	}

	public void refreshPLForUnlink() {
		// Uses the PLDBManager singleton rather than the injected field.
		final PLDBManager pdm = PLDBManager.getInstance();
		final Set<String> stationslist = pdm.getLabelsWithoutLinks();

		// Queues one UNLINK_INIT_FINDING_LINKED request per label without links. A string that is
		// not a valid barcode is logged, and the loop goes on with the rest.
		for (final String eslstring : stationslist) {
			try {
				PLRequestQueue.getInstance().enqueue(new PLRequest(PLRequestType.UNLINK_INIT_FINDING_LINKED, new ValidESLBarcode(eslstring),
						TransmissionPriority.UnlinkBatch));
			} catch (final InvalidBarcodeException e) {
				log.error("E42348 : Internal error - exception in RefreshPLForUnlink ", e);
			}

		}

	}

	public void refreshRoaming() {
		final List<MultiLink> selectedLabels = new ArrayList<>();
		// The roaming links are copied into a new list before each one is queued.
		selectedLabels.addAll(plDbManager.getMultiLinksByState(ESLState.ROAMING));

		for (final MultiLink eslli : selectedLabels) {
			requestRoaming(eslli.getBarcode(), eslli.getConfigId());
		}
	}

	private void requestRoaming(final ValidESLBarcode plBarcode, final ConfigId eslConfigId) {
		final PLRequest plr = new PLRequest(PLRequestType.ROAMING, plBarcode, TransmissionPriority.Roaming);
		// The request carries the link's config id along with the barcode.
		plr.setConfigId(eslConfigId);
		PLRequestQueue.getInstance().enqueue(plr);
	}

	public List<ValidESLBarcode> getAllLinkedBarcodes() {
		// Builds a fresh subset service on each call and asks it for the ALL_LINKED subset.
		return new ESLSubsetServiceImpl(new ESLSubsetServiceDBManagerImpl()).getSubset(null, ESLSubset.ALL_LINKED, false);
	}

	/**
	 * Returns ERROR_NO_LINK when the label is unlinked, ERROR_PROPERTY_FORMAT when the position
	 * properties are invalid, otherwise PENDING; the outcome arrives
	 * later through the callbacks. resendIfSameNRRequest selects Update rather than UpdateBatch
	 * priority.
	 */
	public ResultCode updateEslProperties(final ValidESLBarcode barcode, final List<PropertyValue> eslProperties,
			final PLLifeCycleCallbacks callbacks, final boolean resendIfSameNRRequest) {
		final MultiLink plInfo = PricerLabelServiceImpl.getInstance().getMultiLink(barcode);
		if (plInfo == null) {
			return ResultCode.ERROR_NO_LINK;
		}

		// When validation fails, the callbacks are told at once with state OK and nothing is
		// queued. The unlinked case above returns without calling the callbacks.
		if (!itemPropertyService.validatePositionProperties(eslProperties)) {
			callbacks.postChecks(new PLLifeCycleCallbacks.PostCheckResponse(ResultCode.ERROR_PROPERTY_FORMAT, ESLState.OK, null));
			return ResultCode.ERROR_PROPERTY_FORMAT;
		}

		// First enqueue and change properties
		PLRequest req = new PLRequest(PLRequestType.UPDATE_ESL_PROPERTIES, plInfo.getBarcode(),
				resendIfSameNRRequest ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
		req.addCommandData(new PLRequestTypeDataEslProperties(eslProperties));
		// Only the property request carries the callbacks; the UPDATE that follows does not.
		req.setLifeCycleCallbacks(callbacks);
		PLRequestQueue.getInstance().enqueue(req);

		// Then enqueue the update request
		req = new PLRequest(PLRequestType.UPDATE, plInfo.getBarcode(),
				resendIfSameNRRequest ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
		req.setConfigId(plInfo.getConfigId());
		// The label is registered for cloud submission before its UPDATE is queued.
		cloudLabelUpdateService.addLabelForSubmission(plInfo.getBarcode());
		PLRequestQueue.getInstance().enqueue(req);
		return ResultCode.PENDING;
	}

	public ResultCode updateLinkProperties(final ValidESLBarcode barcode, final ValidItemId itemId, final List<PropertyValue> eslProperties,
			final PLLifeCycleCallbacks callbacks, final boolean resendIfSameNRRequest) {
		final MultiLink plInfo = PricerLabelServiceImpl.getInstance().getMultiLink(barcode);
		if (plInfo == null) {
			return ResultCode.ERROR_NO_LINK;
		}

		// The item counts as linked when any linked item id's master id equals the given item id.
		// Unlike updateEslProperties, the property list is not validated here.
		final boolean itemIsLinked = plInfo.getItemIdSet().stream().anyMatch(id -> id.getMasterId().equals(itemId.getItemId()));
		if (!itemIsLinked) {
			return ResultCode.ERROR_LINK_DOES_NOT_EXIST;
		}

		// First enqueue and change properties
		PLRequest req = new PLRequest(PLRequestType.UPDATE_LINK_PROPERTIES, plInfo.getBarcode(),
				resendIfSameNRRequest ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
		req.addCommandData(new PLRequestTypeDataLinkProperties(eslProperties, itemId));
		// As in updateEslProperties, the property request is queued before the UPDATE and carries
		// the callbacks.
		req.setLifeCycleCallbacks(callbacks);
		PLRequestQueue.getInstance().enqueue(req);

		// Then enqueue the update request
		req = new PLRequest(PLRequestType.UPDATE, plInfo.getBarcode(),
				resendIfSameNRRequest ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
		req.setConfigId(plInfo.getConfigId());
		cloudLabelUpdateService.addLabelForSubmission(plInfo.getBarcode());
		PLRequestQueue.getInstance().enqueue(req);
		return ResultCode.PENDING;
	}

	public void handleMessage(final String message) {
		try {
			// The message is stored as the store key code; any exception is logged and not passed
			// on.
			plDbManager.setStoreKeyCode(message);
		} catch (final Exception e) {
			log.error("E43994 : Exception: " + e.getMessage(), e);
		}
	}

	public ArrayList<IRKey> getIrKeys() {
		return plDbManager.getLinkedIRKeys();
	}

	public void forceUpdateEsl(final ValidESLBarcode plBarcode, final TransmissionPriority priority) {
		// Forces the update by barcode alone, without evicting any cached items, unlike
		// forceUpdateLinked.
		ForcedUpdateController.forceUpdate(plBarcode, priority);
	}

	public void refreshItem(final ValidItemId itemId) {
		// The single item is evicted before its refresh, so the refresh rereads it.
		itemService.removeItemFromCache(itemId);
		final PLRefreshController plrc = new PLRefreshController();
		plrc.refreshItem(itemId, true);
	}

	public void showViewD2Dm(final long showViewSeconds, final byte viewNumber) {

		final TransmissionPriority tp = TransmissionPriority.JobsBatch;
		// The request targets the DM display type instead of a barcode. Its command data is the
		// duration in seconds followed by the view number.
		final PLRequest plr = new PLRequest(PLRequestType.SHOW_VIEW_D2_DM, tp, EslDisplayType.DM);

		plr.addCommandData(new PLRequestTypeDataTime(showViewSeconds));
		plr.setCancelled(true);
		plr.addCommandData(new PLRequestTypeDataRegister(viewNumber));

		PLRequestQueue.getInstance().enqueue(plr);
	}

	public void refreshLink(final ValidESLBarcode barcode) {
		final MultiLink pli = plDbManager.getMultiLink(barcode);
		// A label without links has nothing to refresh.
		if (pli == null) return;
		// Linked items are evicted before the link is refreshed, mirroring forceUpdateLinked.
		pli.getItemIdSet().forEach(itemService::removeItemFromCache);

		new PLRefreshController().refreshLink(pli, true);
	}
}
