/*
 * Decides for one item update request whether its price changed and whether the item otherwise
 * changed, and returns the flags in an ItemUpdateInfo. With the statistics switch on and a
 * configured price field differing from its stored value, it queues a PCSUpdater dated from the
 * request's PFI_UPDATE_TIME and returns with only priceChanged set. Otherwise it compares the
 * request with the stored properties to set itemChanged. Price fields come from a system parameter
 * that is read and resolved again on every check.
 */
package se.tortevio.esl.item.pricechangestatistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.concurrent.BackgroundJobDispatcher;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemUpdateInfo;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;

@Service("PriceChangeStatisticsService")
public class PriceChangeStatisticsService {

	private static final Logger log = LogManager.getLogger( PriceChangeStatisticsService.class );

	@Autowired
	private ItemPropertyServiceInternal itemPropertyService ;

	@Autowired
	private BackgroundJobDispatcher dispatcher ;

	@Autowired
	private SystemParameterInternal systemParameter;

	/**
	 * currentItemProperties holds the stored values and may be null; isNewItem affects only the
	 * itemChanged check, not the price check.
	 */
	public ItemUpdateInfo handlePriceChangeStats( ItemUpdateRequest itemRequest, Map<ItemPropertyName, ItemPropertyValue> currentItemProperties, boolean isNewItem ) throws ItemException {
		ItemUpdateInfo itemUpdateInfo = new ItemUpdateInfo();
		/*
		 *  Notify price statistics component, ESL might need to silently update the database.
		 */
		if( systemParameter.getBoolean( SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH ) ) {
			ItemPropertyId pcsField;

			pcsField = itemPropertyService.getProperty( SystemDefinedItemProperty.PFI_UPDATE_TIME ).getId();

			if( isPriceUpdate( itemRequest, currentItemProperties ) ) {
				
				// A price change must carry its update time because the statistics job is dated
				// from it; without it an unchecked exception is thrown.
				if (!itemRequest.containsProperty(pcsField)) {
					//This should never happen. Fix surrounding code.
					log.error("E65998 : PFI_UPDATE_TIME missing, internal error.");
					throw new IllegalArgumentException("PFI_UPDATE_TIME missing, internal error.");
				}
				String newPriceTime = itemRequest.getPropertyValue(pcsField);
				// Takes the first ten characters as the date, so a shorter value makes substring
				// throw.
				dispatcher.addBackgroundJob( new PCSUpdater( newPriceTime.substring( 0, 10 ) ) );
				
				String priceTypeTextId = "Default";
				ItemPropertyId priceTypeTextField  = itemPropertyService.getProperty( SystemDefinedItemProperty.ITEMDPTIDREF ).getId();
				String ptText1 = itemRequest.getPropertyValue( priceTypeTextField );
				if (ptText1 != null) {
					priceTypeTextId = ptText1;
				} else {
					ItemPropertyValue currentPtText = currentItemProperties != null ? currentItemProperties.get( priceTypeTextField ) : null;
					ptText1 = currentPtText != null ? currentPtText.getValue() : null;
					if (ptText1 != null) {
						priceTypeTextId = ptText1;
					}
				}
				
				// itemChanged stays false on this path even if other properties also differ.
				itemUpdateInfo.setPriceChanged(true);
				return itemUpdateInfo; // No reason to check for other changes
			}
		}
		/*
		 *  Check if item is changed along with price.
		 */
		if( ! isNewItem && currentItemProperties != null && ! currentItemProperties.isEmpty() ) {
			for (Map.Entry<ItemPropertyName, ItemPropertyValue> ip : currentItemProperties.entrySet() ) {
				String value = itemRequest.getPropertyValue( ip.getKey() );
				if (value != null ) {
					if (! value.equals( ip.getValue().getValue() ) ) { 
						// At least one property has a new value
						itemUpdateInfo.setItemChanged(true);
						break;
					}
				}
			}
		} else {
			// New items should always trigger item update 
			itemUpdateInfo.setItemChanged(true);
		}
		return itemUpdateInfo;
	}
	
	/**
	 * With price fields A and B and a stored map, a request whose A equals the stored A and which
	 * has no B gives false, while a different or unstored A gives true; with no stored map, any
	 * price field present gives true.
	 */
	private boolean isPriceUpdate( ItemUpdateRequest itemRequest, Map<ItemPropertyName, ItemPropertyValue> currentItemProperties ) {

		Collection<ItemPropertyId> priceFields = getPriceFields();
		if( itemRequest == null || itemRequest.getPropertyMap() == null || priceFields == null ) {
			return false;
		}
		if( currentItemProperties == null ) { // no current properties, the item is new

			for( ItemPropertyId field1 : priceFields ) {
				if (itemRequest.containsProperty( field1 )) { 
					return true;
				}
			}
			return false;
		}
		for( ItemPropertyId field : priceFields ) {
			if (itemRequest.containsProperty( field )) { 
				String priceFieldValue = itemRequest.getPropertyValue( field );
				ItemPropertyValue currentPrice = currentItemProperties.get( field );

				if( ! priceFieldValue.equals( currentPrice == null ? null : currentPrice.getValue() ) ) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Splits PRICE_FIELDS on commas and trims each name, e.g. ' Price , Promo' gives Price and
     * Promo, then resolves each by display name; a null id is logged and skipped. An unset or
     * empty parameter yields an empty list, so no price update is detected.
     */
    private List<ItemPropertyId> getPriceFields() {
    	List<ItemPropertyId> retval = new ArrayList<>();

    	String strPriceFields = systemParameter.getString( SystemParameters.PRICE_FIELDS );
        if( strPriceFields != null && strPriceFields.length() != 0 ) {
            String[] strPriceFieldsArr = strPriceFields.split( "," );

            for( int i = 0; i < strPriceFieldsArr.length; i++ ) {
            	ItemPropertyId internalId = itemPropertyService.getProperty(strPriceFieldsArr[i].trim()).getId();
            	if (internalId==null) {
            		log.error("E80016 : Price property does not exist: please correct error: " + strPriceFieldsArr[i].trim());
            	} else {
                	retval.add( internalId );            		
            	}
            }
        } else {
        	log.debug( "L65095 : No price fields configured, no statistics saved." );
        }
        return retval;
    }
}
