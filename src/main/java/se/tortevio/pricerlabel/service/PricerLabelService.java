/*
 * Declares the label operations the service layer offers: reading label details and link
 * information, linking and unlinking items, flashing LEDs, forcing or refreshing label updates,
 * handling IR keys and the ESL key code, reading the latest good image of a page, and verifying
 * checksums and LED state. Barcodes arrive as raw String, ESLBarcode or ValidESLBarcode. Several
 * methods taking the first two forms declare InvalidBarcodeException, while no method taking
 * ValidESLBarcode declares it.
 */
package se.tortevio.pricerlabel.service;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.r3_3.remote.IRKey;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;

public interface PricerLabelService {
	ESL getESL(ESLBarcode eslBarcode) throws InvalidBarcodeException, UnknownDeviceTypeException;
	/**
	 * Unlinking, like link below, returns its outcome as a LinkStatus and signals failure with
	 * LinkError.
	 */
	LinkStatus unlink(ESLBarcode eslBarcode, LinkTrxGroup linkTrxGroup, Integer linkPosition, Integer timeout) throws LinkError;
	/**
	 * The LED methods take the barcode as a raw string and declare no barcode exception. An
	 * invalid barcode is reported in the FlashLedResult instead.
	 */
	FlashLedResult flashLedOn(String eslBarcode, int ledTimeSeconds, boolean realtime, boolean strongFlash);
	FlashLedResult flashLedOff(String eslBarcode, boolean realtime);
	void updatePosterItems(List<PosterItem> posterItemlist, ESLBarcode eslBarcode, ConfigId configId) throws InvalidBarcodeException, LinkError, UnknownDeviceTypeException;
	ConfigId getModelIdForLinkedESL(ValidESLBarcode eslBarcode) throws UnknownDeviceTypeException;
	LinkStatus link(ItemId itemId, ESLBarcode eslBarcode, LinkInformation linkInformation) throws LinkError;
	/**
	 * Takes a raw String barcode and returns an untyped map of label information.
	 */
	HashMap<String, Object> getPlInformation(String eslBarcode) throws InvalidBarcodeException;
	void refreshAllLabels(boolean activeRefresh);
	void forceUpdateAll(TransmissionPriority priority) ;
	void updateESLKeyCode(String keyCode);
	String getDefaultKeyCode();
	void forcedUpdate(ValidESLBarcode barcode, TransmissionPriority priority);
	int forcedUpdateDirtyLabels();
	Map<Integer, ValidItemId> getLinkedItemIds(String barcode);
	ResultCode getLinkStatus(long linkStatusId);
	/**
	 * IR key removal and insertion both take a raw String barcode plus a LinkTrxGroup and return a
	 * String result.
	 */
	String removeIRKey(String barcode, LinkTrxGroup linkTrxGroup) throws InvalidBarcodeException, UnknownDeviceTypeException;

	String insertIRKey(String barcode, LinkTrxGroup linkTrxGroup) throws InvalidBarcodeException, UnknownDeviceTypeException;
	void removeAllFailedUnlink();
	void removeFailedUnlink(ESLBarcode eslBarcode) throws UnknownDeviceTypeException, InvalidBarcodeException;
	List<ESL> getLinkedESLs(ItemId itemId);
	List<IRKey> getAllLinkedIRKeys();
	void forceUpdateIRKey(final String irAddress) throws InvalidBarcodeException,
		UnknownDeviceTypeException ;
	/**
	 * Unlike forcedUpdate, this batch form declares RemoteException as well as the barcode and
	 * device-type exceptions.
	 */
	void forceUpdate(Collection<ESLBarcode> eslBarcodes) throws RemoteException, InvalidBarcodeException, UnknownDeviceTypeException;
	HashMap<String, String> getIRKeyInfo(String irAddress) throws InvalidBarcodeException, UnknownDeviceTypeException;
	/**
	 * The page argument selects which image is read; IOException covers failures reading the image
	 * bytes.
	 */
	byte[] readLatestOkImage(String eslBarcode, int page) throws IOException, InvalidBarcodeException, UnknownDeviceTypeException;
	Map<Integer, Collection<PropertyValue>> getLinkProperties(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException;
	/**
	 * Returns an int register for a label from its ESLType and DeviceCapabilities.
	 */
	int getActiveRegisterForPL(ValidESLBarcode validESLBarcode, ESLType eslType,
			DeviceCapabilities capabilities);

    String getPricerLabelPropertyValue(ValidESLBarcode validESLBarcode, PropertyId propertyId);

    /**
     * This overload takes no image argument. The overload below takes the image bytes
     * explicitly.
     */
    ChecksumResult verifyChecksum(ValidESLBarcode barcode, int page, boolean recover);

    ChecksumResult verifyChecksum(ValidESLBarcode barcode, int page, byte[] imageBytes, boolean recover);

    ChecksumResult verifyLedState(ValidESLBarcode barcode, boolean ledActive);

    /**
     * Looks up a checksum request by its Long id and returns that request's ChecksumState.
     */
    ChecksumState getChecksumRequestState(Long requestId);
}
