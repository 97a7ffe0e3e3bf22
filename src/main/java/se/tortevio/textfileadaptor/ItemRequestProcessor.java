/*
 * Turns one parsed record's property map and SIC list into a back-office item update saved under
 * the given command, or saves a PFI error entry instead. processRequest lazily resolves three
 * system property ids, validates the item id and adds a PFI update time when none is present.
 * createItemUpdateRequest then takes the item id out of the map and turns every remaining entry
 * into a numbered property update. The caller's map is modified in place: a time may be added and
 * the item id is removed.
 */
package se.tortevio.textfileadaptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiError;

/**
 * Processes Item requests from TXTFilehandler. These are request on the
 * form "Add Item with ItemId 0036 and PFI Itemproperty 0012"
 * 
 *
 */
@Component("ItemRequestProcessor")
public class ItemRequestProcessor {
	private static final Logger log = LogManager.getLogger(ItemRequestProcessor.class);
	
	/**
	 * The three ids are resolved lazily by initialize rather than in the constructor, and they are
	 * null until the first request.
	 */
	private ItemPropertyId ITEM_ID_IDENTIFIER;
	private ItemPropertyId PFI_UPDATE_TIME;
	private ItemPropertyId SIC_NUMBER;
	
	private final ItemPropertyServiceInternal itemPropertyService;
	private final BackOfficeServiceInternal backOfficeService;
	
	@Autowired
	public ItemRequestProcessor(ItemPropertyServiceInternal itemPropertyService, BackOfficeServiceInternal backOfficeService) {
		this.backOfficeService = backOfficeService;
		this.itemPropertyService = itemPropertyService;
	}
	
	/**
	 * Only ITEM_ID_IDENTIFIER is tested, so all three ids are fetched together on the first call
	 * and are never refreshed afterwards.
	 */
	private void initialize() {
		if(ITEM_ID_IDENTIFIER == null) {
			ITEM_ID_IDENTIFIER = itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getId();
			PFI_UPDATE_TIME = itemPropertyService.getProperty(SystemDefinedItemProperty.PFI_UPDATE_TIME).getId();
			SIC_NUMBER = itemPropertyService.getProperty(SystemDefinedItemProperty.SIC_NUMBER).getId();
		}
	}
	
	void processRequest(Map<ItemPropertyId, String> propertyValues, List<String> sicItems, BackOfficeCommand backOfficeCommand) {		
		initialize();
		
		// A null or empty map is ignored without saving anything.
		if (propertyValues == null || propertyValues.isEmpty()) {
			return;
		}

		String itemId = propertyValues.get(ITEM_ID_IDENTIFIER);

		if (itemId == null) {
			log.info("I52010 : ItemId not found for the record. Record Rejected" + propertyValues.toString() );
			// A record without an item id is stored as a syntax-error entry with code "0001" and
			// an empty value, and no update is created.
			BackOfficeCommandEntry err = new BackOfficePfiError("0001", "", ResultCode.ERROR_SYNTAX_ERROR);
			err.setBackOfficeCommand(backOfficeCommand);
			backOfficeService.save(err);
			return;
		}
		
		String validItemId = itemId.trim();

		// Item ids longer than 255 characters after trimming are not sent. Instead an error entry
		// holding the first 255 characters and a truncated result code is saved, so a
		// 300-character id yields a 255-character error value.
		if (!(validItemId.length() > 255)) {
			// Check has been made to see if PFI_UPDATE_TIME itemproperty exists, if not add it with current time.
			if (!propertyValues.containsKey(PFI_UPDATE_TIME)) {
				// The PFI update time is the current time in the default time zone, formatted as
				// yyyy-MM-dd HH:mm:ss.
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String pfiDate = ft.format(Calendar.getInstance().getTime());
				propertyValues.put(PFI_UPDATE_TIME, pfiDate);
			}
			
			// Create ItemUpdateRequest. Remove the itemId and add it to
			// request instead
			BackOfficeItemUpdate request = createItemUpdateRequest(propertyValues, sicItems);
				
			log.debug("D52030 : Adding request to Item subsystem " + propertyValues);
			request.setBackOfficeCommand(backOfficeCommand);
			backOfficeService.save(request);
		} else {
			BackOfficeCommandEntry err = new BackOfficePfiError("0001", validItemId.substring(0, 255), ResultCode.ERROR_TRUNCATED);
			err.setBackOfficeCommand(backOfficeCommand);
		
			backOfficeService.save(err);
		}
	}		
	
	private BackOfficeItemUpdate createItemUpdateRequest(Map<ItemPropertyId, String> itemProperties, List<String> sics) {
		initialize();
		// Removing the id here leaves only real properties for the loop below; trimming matches
		// the value checked in processRequest.
		String itemId = itemProperties.remove(ITEM_ID_IDENTIFIER).trim();

		List<BackOfficePropertyUpdate> backOfficePropertyUpdates = new ArrayList<>();
		for (Map.Entry<ItemPropertyId, String> entry : itemProperties.entrySet()) {
			// Each entry becomes an update keyed by the property's number, added in the map's
			// iteration order.
			BackOfficeNumberedPropertyUpdate pu = new BackOfficeNumberedPropertyUpdate(entry.getKey().getNumber(), entry.getValue());
			backOfficePropertyUpdates.add(pu);
		}
		
		// All SIC values are joined with single spaces into one SIC_NUMBER update, so ["111",
		// "222"] gives "111 222"; a null or empty list adds nothing.
		if (sics != null && sics.size() > 0) {
			BackOfficeNumberedPropertyUpdate pu = new BackOfficeNumberedPropertyUpdate(SIC_NUMBER.getNumber(), 
											sics.stream().collect(Collectors.joining(" ")));
			backOfficePropertyUpdates.add(pu);
		}
		
		return new BackOfficeItemUpdate(itemId, backOfficePropertyUpdates);
	}
}
