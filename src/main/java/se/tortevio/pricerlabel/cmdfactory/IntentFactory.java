/*
 * Fills a command with the data it declares it needs before it runs, by checking which marker
 * interfaces it implements and calling the matching setters. The label's stored multi-link record,
 * read by barcode, drives most of this: it is handed over as is, supplies the fallback config id
 * for the model, and maps link indexes to item ids. The checks run one after another, so primary
 * view verification can read back the model and link items injected just before it. Missing data
 * ends the call with ESLFailStateException, and a non-unlink request whose linked items have all
 * vanished ends it with DoneProcessNextException carrying a replacement unlink request.
 */
package se.tortevio.pricerlabel.cmdfactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.dm.PreloadCommandDM;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUnlink;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ViewType;

public final class IntentFactory {

	private static final Logger logger = LogManager.getLogger(IntentFactory.class);

	/**
	 * Keeps the class from being instantiated; its only entry point is static.
	 */
	private IntentFactory() {/* hidden */}

	/**
	 * A command may implement several marker interfaces; each matching block runs on its own, so
	 * one call can read the multi-link record from the database up to three times.
	 */
	public static void injectCommandInfo(Command addTo, PLRequestType requestType, PricerLabel label, PLRequest plRequest, CommonServices services) throws ESLFailStateException, DoneProcessNextException {
		logger.debug("L44564 : {} IntentFactory creating command type: {} for PLRequest: {}", label.getBarcode(), addTo.getClass(), plRequest);
		//NeedsMultiLinkInfo
		if(addTo instanceof NeedsMultiLinkInfo){
			logger.debug("L44565 : {} MultiLink Info provided", label.getBarcode());
			MultiLink multiLink = PLDBManager.getInstance().getMultiLink(label.getBarcode());
			if(multiLink == null){
				String errData = "Tried to create command: "+requestType+" which requires multilink information. No such information was found. ESL: "+label.getBarcode();
				logger.error("E44053 : {}", errData);
				throw new ESLFailStateException(errData);
			}
			((NeedsMultiLinkInfo) addTo).setMultiLink(multiLink);
		}
		//NeedsModelInfo
		if(addTo instanceof NeedsModelInfo){
			logger.trace("L44566 : {} ModelInfo provided", label.getBarcode());
			ConfigId configId;
			// The request's own config id wins. Only when the request or its config id is null is
			// the model taken from the stored link record, which must then exist.
			if(plRequest != null && plRequest.getConfigId() != null) {
				configId = plRequest.getConfigId();
			} else {
				MultiLink multiLink = PLDBManager.getInstance().getMultiLink(label.getBarcode());
				if(multiLink == null){
					String errData = "ModelId requested, no plrequest data supplied and no link info found in db. ESL: "+label.getBarcode()+" command: "+addTo.getClass().toString();
					logger.error("L65440 : {}", errData);
					throw new ESLFailStateException(errData);
				}
				configId = multiLink.getConfigId();
			}
			ESLModel model = services.getConfigService().getModel(configId);
			((NeedsModelInfo) addTo).setModel(model);
		}
		//NeedsLinkOrderInfo
		if(addTo instanceof NeedsLinkOrderInfo){
			logger.trace("L44567 : {} Linkorder provided", label.getBarcode());
			MultiLink multiLink = PLDBManager.getInstance().getMultiLink(label.getBarcode());
			if(multiLink == null){
				String errData = "LinkOrder requested, no plrequest data supplied and no link info found in db. ESL: "+label.getBarcode()+" command: "+addTo.getClass().toString();
				logger.error("L65436 : {}", errData);
				throw new ESLFailStateException(errData);
			}
			// Link index to item id, as stored for the label. A null map fails, while an empty one
			// passes through and yields empty item maps in both branches below.
			Map<Integer, ValidItemId> linkOrderLight = multiLink.getItemIds();
			if(linkOrderLight == null){
				String errData = "Command has requested link order info, did not provide a valid link order light info. ESL: "+label.getBarcode()+" command: "+addTo.getClass().toString();
				logger.error("L65347 : {}", errData);
				throw new ESLFailStateException(errData);
			}
			try {
				//Preload commands resolve their items through the preload lookup.
				if(addTo instanceof PreloadCommandDM) {
					// Lookups that return null are dropped, so this list can be shorter than the
					// link map.
					List<Item> preloadItems = linkOrderLight.entrySet().stream()
							.map(e -> services.getItemService().getItemForPreload(e.getValue()))
							.filter(Objects::nonNull)
							.collect(Collectors.toList());
					List<Item> itemListAll = new ArrayList<>();
					if(preloadItems.size() > 0) {
						//Use the earliest valid from date as the request name and keep only the items sharing that date.
						//Items not found in service are filtered out above.
						preloadItems.sort(Comparator.comparing(Item::getValidFrom));
						// After the ascending sort, index 0 holds the earliest date. Example:
						// items valid from D1, D2, D1 sort to D1, D1, D2, so both D1 items are
						// kept and the request is named after D1.
						Item firstItem = preloadItems.get(0);
						itemListAll.add(firstItem);
						plRequest.setName(DateUtil.getDateStringFromDate(firstItem.getValidFrom()));
						Date validFrom = firstItem.getValidFrom();
						int i = 1;
						// Equal dates sit next to each other after the sort, so the loop can stop
						// at the first differing date; with D1, D1, D2 it adds index 1 and stops
						// at index 2.
						while(i < preloadItems.size() && preloadItems.get(i).getValidFrom().equals(validFrom)) {
							itemListAll.add(preloadItems.get(i++));
						}
					}
					//Map every link to an item; links whose item is not among the selected ones fetch it from the item service.
					Map<Integer, Item> solidPreload = new HashMap<>();
					boolean found;
					Item _item;
					// Every link gets an entry. A link whose item is among the earliest-date items
					// reuses that object, while any other link (later date, or dropped by the
					// preload lookup) is fetched with the ordinary getItem. That call is not
					// guarded here, so a missing item fails the whole injection through the outer
					// catch.
					for(Map.Entry<Integer, ValidItemId> entry : linkOrderLight.entrySet()) {
						found = false;
						_item = null;
						for(Item item : itemListAll) {
							if(item.getItemId().equals(entry.getValue())) {
								found = true;
								_item = item;
								break;
							}
						}
						if(!found) {
							_item = services.getItemService().getItem(entry.getValue());
						}
						solidPreload.put(entry.getKey(), _item);
					}
					((NeedsLinkOrderInfo) addTo).setLinkItems(solidPreload);
				} else {
					Map<Integer, Item> linkOrder = new HashMap<>();
					for (Map.Entry<Integer, ValidItemId> entry : linkOrderLight.entrySet()) {
						// Unlike the preload path, a missing item is caught per link and left out,
						// so the map keeps only links whose item still exists; for links 1 to 3
						// with item 2 removed, keys 1 and 3 remain.
						try {
							ItemId itemId = entry.getValue();
							Item item = services.getItemService().getItem(itemId);
							linkOrder.put(entry.getKey(), item);
						} catch(ItemNotExistException infe) {
							logger.debug("L44216 : {} PLrequest contains linkorder for link which does not have an item in the db. Happens when multiple items are removed", plRequest.getBarcode());
						}
					}
					
					// When ESL have links but none of the items exists, replace the request with an UNLINK_ABSTRACT request
					if (!plRequest.getRequestType().isUnlink() && linkOrder.isEmpty() && !linkOrderLight.isEmpty()) {
						// The replacement keeps the barcode and priority and reuses the original
						// transaction group's db string.
						PLRequest retryRequest = new PLRequest(PLRequestType.UNLINK_ABSTRACT, plRequest.getBarcode(),
								plRequest.getPriority());
						retryRequest.addCommandData(new PLRequestTypeDataUnlink(
								new LinkTrxGroup(plRequest.getTrxGroup().toDbString(), null), false, null));
						// Carry the label over to the new request
						retryRequest.registerWaiter(label);
						throw new DoneProcessNextException("No links, converting this command to unlink.", retryRequest);
					}
					((NeedsLinkOrderInfo) addTo).setLinkItems(linkOrder);
				}

				// Link properties are read after the items in both branches. setLinkProperties,
				// like setLinkItems, may raise UnsupportedNumberOfLinksException, which is caught
				// below.
				Map<Integer, LinkProperties> linkProperties = PLDBManager.getInstance().getLinkPropertiesByOrder(label.getBarcode());
				((NeedsLinkOrderInfo) addTo).setLinkProperties(linkProperties);
			} catch(ItemNotExistException infe) {
				// Reached when an item lookup outside the per-link try fails, such as the preload
				// path's getItem fallback. The missing item id goes into the message and the cause
				// is chained.
				String errData = "The required item does not exist. Item: "+infe.getItemId()+". ESL: "+label.getBarcode()+" command: "+addTo.getClass().toString();
				logger.error("L65450 : {}", errData, infe);
				throw new ESLFailStateException(errData, infe);
			} catch(UnsupportedNumberOfLinksException e) {
				// The limit and the supplied count from the exception are copied into the message,
				// for example max 2 and supplied 3.
				String errData = "The ESL does not support the number of links found. Max Supported: "+e.getMaxSupported()+" supplied: "+e.getSupplied()+" info: "+e.getMessage()+". ESL: "+label.getBarcode()+" command: "+addTo.getClass().toString();
				logger.error("L65500 : {}", errData, e);
				throw new ESLFailStateException(errData, e);
			}
		}
		//NeedsESLPropertiesInfo
		if(addTo instanceof NeedsESLPropertiesInfo){
			logger.trace("L44568 : {} ESLProperties provided", label.getBarcode());
			// Properties are loaded per barcode, so a missing barcode or the broadcast barcode is
			// rejected before the database is read.
			ValidESLBarcode barcode = label.getBarcode();
			if(barcode == null) {
				String errData = "Command has requested ESLProperties information but the PLRequest has not supplied a barcode";
				logger.error("L65080 : {}", errData);
				throw new ESLFailStateException(errData);
			}
			if(barcode.equals(ValidESLBarcode.getBroadcastBarcode())) {
				String errData = "Command has requested ESLProperties information but the barcode supplied is a broadcast barcode.";
				logger.error("L65078 : {}", errData);
				throw new ESLFailStateException(errData);
			}
			((NeedsESLPropertiesInfo) addTo).setESLProperties(PLDBManager.getInstance().getEslProperties(label.getBarcode()));
		}
		//NeedsPrimaryViewVerification
		if(addTo instanceof NeedsPrimaryViewVerification){
			logger.trace("L44569 : {} Primary View verification", label.getBarcode());
			// getModel and getItems depend on the model and the link items injected by the
			// earlier blocks.
			if(!(addTo instanceof  NeedsModelInfo)){
				String errData = "Command has requested NeedsIPFVerification. Unable to perform unless command supports NeedsIPFVerification";
				logger.debug("L67132 : {}", errData);
				throw new ESLFailStateException(errData);
			}
			if(!(addTo instanceof  NeedsLinkOrderInfo)){
				String errData = "Command has requested NeedsIPFVerification. Unable to perform unless command supports NeedsLinkOrderInfo";
				logger.debug("L67133 : {}", errData);
				throw new ESLFailStateException(errData);
			}
			// Both required interfaces were checked above, so the model and link items injected
			// earlier in this call can be read back here.
			NeedsPrimaryViewVerification needsIpfVerification = (NeedsPrimaryViewVerification) addTo;
			ESLModel model = needsIpfVerification.getModel();
			Collection<Item> items = needsIpfVerification.getItems().values();
			for (Item item : items) {
				// An item without the ITEMIPF property is checked with an empty IPF string, so the
				// model must still define a price view for that empty value.
				String ipf = "";
				ItemPropertyValue ipfProp = item.getItemProperty(SystemDefinedItemProperty.ITEMIPF);
				if(ipfProp != null) {
					ipf = ipfProp.getValue();
				}
				if(!model.containsViewForIPF(ViewType.PRICE, ipf)) {
					logger.warn("W42557 : {} The itemid <{}> uses ipf <{}>, the model in use <{}> does not define a primary view for that IPF. Failing label", label.getBarcode(), item.getItemId(), ipf, model.getId());
					// One item lacking a primary price view fails the whole label, and the
					// remaining items are not checked.
					throw new ESLFailStateException("Primary view not defined.", true);
				}
			}
		}
	}

}
