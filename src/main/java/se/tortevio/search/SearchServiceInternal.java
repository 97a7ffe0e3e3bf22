package se.tortevio.search;

import java.util.Collection;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;

/**
 * This is the service implemented internal to the service module.
 * If using this service from outside of the service module refer
 * to {@link SearchService} instead.
 */
public interface SearchServiceInternal extends SearchService{

    /**
     * Returns the ESL barcodes matching the given item property value.
     */
    Collection<ESLBarcode> getEslBarcodesByItemProperty(ItemPropertyValue item);
}
