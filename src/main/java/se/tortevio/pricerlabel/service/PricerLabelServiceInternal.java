package se.tortevio.pricerlabel.service;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.LinkCallback;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * The Interface PricerLabelServiceInternal.
 */
public interface PricerLabelServiceInternal extends PricerLabelService {
	
	/**
	 * Processes a response received for a transmitted request.
	 *
	 * @param resp the response
	 */
	void processResponse(PLFTResponse resp);
	
	/**
	 * Resets the service.
	 */
	void reset();
	
	/**
	 * linkLabel establishes a link between a label and an item.
	 *
	 * @param barcode the barcode of the label
	 * @param itemId the item to link to
	 * @param config the configuration
	 * @param linkTransactionGroup the transaction group
	 * @param allowMovingPL whether the label may be moved when linked, or null for the default
	 * @param linkProperties the link parameters
	 * @param propertyValues the property values
	 * @param callbacks (optional, may be null) lifecycle callbacks
	 * @param force true for link priority, false for batch link priority
	 * @return resultcode
	 */
	public ResultCode linkLabel(ValidESLBarcode barcode, ValidItemId itemId, ConfigId config, LinkTrxGroup linkTransactionGroup, 
			Boolean allowMovingPL, LinkParameters linkProperties,
			List<PropertyValue> propertyValues, PLLifeCycleCallbacks callbacks, boolean force);
	
	/**
	 * updateLabelProperties modifies the properties for the label.
	 *
	 * @param barcode the barcode of the label
	 * @param newProperties the new properties
	 * @param callbacks (optional, may be null) lifecycle callbacks
	 * @param force whether the update should be forced
	 * @return ResultCode
	 */
	public ResultCode updateLabelProperties(ValidESLBarcode barcode, List<PropertyValue> newProperties,
			PLLifeCycleCallbacks callbacks, boolean force);	
	
	/**
	 * listLinkInfos returns a list of LinkInfos from the PL database.
	 *
	 * @param startIdx the first row to read
	 * @param maxCount the maximum number of elements
	 * @return the list of link infos
	 */
	List<PLDBManager.LinkInfo> listLinkInfos(int startIdx, int maxCount);

	/**
	 * getPricerLabel returns the PricerLabel for the barcode.
	 *
	 * @param barcode a barcode
	 * @return the PricerLabel
	 */	
	public PricerLabel getPricerLabel(ValidESLBarcode barcode);
	
	/**
	 * getBarcodeById returns the barcode associated with the identifier.
	 *
	 * @param id the identifier
	 * @return The ValidESLBarcode
	 */	
	ValidESLBarcode getBarcodeById(long id);
	
	/**
	 * getMultiLink returns the MultiLink for the barcode.
	 *
	 * @param barcode
	 * @return the MultiLink
	 */		
	public MultiLink getMultiLink(ValidESLBarcode barcode);	
	
	/**
	 * getMultiLinks returns the MultiLinks for every label linked to this ItemId.
	 *
	 * @param itemId
	 * @return a Collection of MultiLinks
	 */	
	public Collection<MultiLink> getMultiLinks(ItemId itemId);	
		
	/**
	 * showViewD2Dm shows a page on the DM labels for a time.
	 *
	 * @param showViewSeconds how long the page is shown, in seconds
	 * @param page the page to show
	 */	
	public void showViewD2Dm(long showViewSeconds, byte page);	

	
	/**
	 * registerCallback registers a link callback.
	 *
	 * @param cb the callback to be invoked
	 * @return a callback id
	 */
	public int registerCallback(LinkCallback cb);
	
	/**
	 * refreshLink sends the provided barcode's linked items to it again.
	 *
	 * @param barcode
	 */
	public void refreshLink(ValidESLBarcode barcode);
	
	
	/**
	 * refreshItems refreshes the labels linked to the supplied items.
	 *
	 * @param itemId
	 */
	public void refreshItems(Collection<ItemId> itemId);	
	
	/**
	 * updateBarcodes updates the supplied barcodes.
	 * 
	 * @param barcodes the barcodes
	 */
	public void updateBarcodes(Collection<ValidESLBarcode> barcodes);
	
	/**
	 * refresh refreshes the service.
	 */	
	public void refresh();
	
	
	/**
	 * Sets the transmission priority.
	 * 
	 * @param transmissionPrio the new transmissionPrio
	 */
	public void setTransmissionPriority(TransmissionPriority transmissionPrio);

	/**
	 * unlinkByBarcode unlinks a label given as a barcode string, or without a barcode the labels of the item.
	 *
	 * @param barcode the barcode string
	 * @param itemId the item
	 * @param linkTransactionGroup the transaction group
	 * @param position the link position
	 * @param must_exist_special passed on to the unlink request data
	 * @param timeout the time in milliseconds to wait for the unlink
	 * @param force true for unlink priority, false for batch unlink priority
	 * @return linkstatus
	 * @throws InvalidBarcodeException if the barcode is invalid
	 */
	LinkStatus unlinkByBarcode(String barcode, ValidItemId itemId,
			LinkTrxGroup linkTransactionGroup, Integer position, boolean must_exist_special, Integer timeout,
			boolean force) throws InvalidBarcodeException;
	
	/**
	 * unlinkByBarcodeWithCallbacks queues the unlink of a label given as a barcode string, or of the item's labels.
	 *
	 * @param barcodeString the barcode string
	 * @param itemId the item
	 * @param linkTransactionGroup the transaction group
	 * @param position the link position
	 * @param must_exist_special passed on to the unlink request data
	 * @param callbacks lifecycle callbacks
	 * @param force true for unlink priority, false for batch unlink priority
	 * @return result code
	 * @throws InvalidBarcodeException if the barcode is invalid
	 */
	ResultCode unlinkByBarcodeWithCallbacks(String barcodeString, ValidItemId itemId,
			LinkTrxGroup linkTransactionGroup, Integer position, boolean must_exist_special,
			PLLifeCycleCallbacks callbacks,
			boolean force) throws InvalidBarcodeException;
	
	/**
	 * forceUpdate forces an update of the supplied labels.
	 *
	 * @param eslBarcodes the labels
	 * @throws UnknownDeviceTypeException 
	 */
	@Override
	public void forceUpdate(Collection<ESLBarcode> eslBarcodes)
			throws RemoteException, InvalidBarcodeException,
			UnknownDeviceTypeException;

	/**
	 * flashLed makes the label's led flash
	 * 
	 * @param barcode
	 * @param duration of the effect
	 * @param realtime
	 * @param strongFlash
	 * @return the result
	 */
	public FlashLedResult flashLed(ValidESLBarcode barcode,
			short duration, boolean realtime, boolean strongFlash);
	
	/**
	 * 
	 * @param barcode
	 * @param realtime
	 * @return the result
	 */
	public FlashLedResult flashLedOnce(ValidESLBarcode barcode, boolean realtime);
	
	/**
	 * Updates the link properties of the label.
	 *
	 * @param barcode of the label to interact with
	 * @param itemId the item
	 * @param linkProperties the properties
	 * @param lifeCycleCallbacks is optional
	 * @param forcePL whether the update should be forced
	 * @return the result code
	 */
	public ResultCode updateLinkProperties(ValidESLBarcode barcode,
			ValidItemId itemId, List<PropertyValue> linkProperties, 
			PLLifeCycleCallbacks lifeCycleCallbacks,
			boolean forcePL);
	
	
	/**
	 * Redeclared from PricerLabelService so that internal callers find every checksum operation on
	 * this interface. The label arrives as a ValidESLBarcode, so the barcode string has already
	 * been checked before this is reached. The page number and the recover flag go through
	 * unchanged to the implementation.
	 */
	@Override
	ChecksumResult verifyChecksum(ValidESLBarcode barcodeInfo, int page,
			boolean recover);

	/**
	 * Same as the overload above, except that the caller supplies the image bytes for the given
	 * page.
	 */
	@Override
	ChecksumResult verifyChecksum(ValidESLBarcode barcodeInfo, int page,
			byte[] imageBytes, boolean recover);
	
	/**
	 * The LED state check returns the same ChecksumResult type as the segment checksum checks, so
	 * callers can handle both kinds of result in one place.
	 */
	@Override
	ChecksumResult verifyLedState(ValidESLBarcode barcodeInfo, boolean ledActive);

	/**
	 * The id is a boxed Long, so callers holding a null id reach the implementation unchanged. A
	 * checksum request whose transmission is dropped due to roaming has its state set to
	 * ChecksumState.UNKNOWN by VerifyCheckSumCallbacks through ChecksumService.
	 */
	@Override
	public ChecksumState getChecksumRequestState(Long id);
	

	/**
	 * unlinkItem removes the links of the item.
	 *
	 * @param itemId the item
	 * @param linkTransactionGroup the transaction group
	 * @return the unlink status
	 * @throws LinkError if unlinking fails
	 */
	public LinkStatus unlinkItem(ItemId itemId,
			LinkTrxGroup linkTransactionGroup) throws LinkError;

	/**
	 * getItemLinks returns the links for each of the items.
	 *
	 * @param itemIds the items
	 * @return the links per item
	 */
	public List<List<ItemESLLink>> getItemLinks(List<ItemId> itemIds);
	
	/**
	 * Returns item links within the limit.
	 *
	 * @param limit the limit
	 * @return the item links
	 */
	public List<ItemESLLink> getItemLinksByLimit(Limit limit);

	/**
	 * Deletes the supplied barcodes.
	 *
	 * @param barcodes the barcodes to delete
	 */
	public void deleteBarcodes(final Set<ValidESLBarcode> barcodes);


	
}
