package se.tortevio.esl.backoffice;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.UnknownDeviceTypeException;

/**
 * Back-office operations on items and ESLs.
 */
public interface BackOfficeService {

    List<Map<String, Object>> getLegacyPfiInfo();

    /**
     * @param itemId is the item id to be updated
     * @param propertyMap is a map that consists of the name (as String) of the property and the value (as String) of
     *                    the new property.
     */
    boolean updateItem(String itemId, Map<String, String> propertyMap);

    /**
     *  return true if unloadedAndUnlinked. False if not or does not exist.
     */
    boolean isUnloadedAndUnlinked( ValidESLBarcode barcode );


    se.tortevio.basesupport.pojo.general.UpdateStatus getLastUpdateStatus();

    /**
     * Takes an unvalidated barcode; the declared exceptions cover barcodes that fail validation
     * and unknown device types.
     */
    String updateEslProperties( ESLBarcode barcode, List<PropertyValue> properties ) throws RemoteException, InvalidBarcodeException, UnknownDeviceTypeException;
}
