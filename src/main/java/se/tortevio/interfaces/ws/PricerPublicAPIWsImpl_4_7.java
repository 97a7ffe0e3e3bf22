/*
 * Publishes the 4.7 public API as a document/literal SOAP service by delegating every operation to
 * a wrapped implementation of the same interface. The class adds no logic of its own: arguments,
 * return values and RemoteException pass straight through, so behaviour, validation and errors
 * come from the delegate. The annotations only shape the wire contract, meaning the service and
 * port names and the element names of parameters and results. The delegate must be supplied
 * through the one-argument constructor before any operation is invoked.
 */
package se.tortevio.interfaces.ws;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import se.tortevio.interfaces.public_4_7.BaseStationInfo_4_7;
import se.tortevio.interfaces.public_4_7.BasicServerStatus_4_7;
import se.tortevio.interfaces.public_4_7.ESLModel_4_7;
import se.tortevio.interfaces.public_4_7.ESL_4_7;
import se.tortevio.interfaces.public_4_7.GlobalParameter_4_7;
import se.tortevio.interfaces.public_4_7.ItemESLLinkList_4_7;
import se.tortevio.interfaces.public_4_7.ItemESLLink_4_7;
import se.tortevio.interfaces.public_4_7.Item_4_7;
import se.tortevio.interfaces.public_4_7.Limit_4_7;
import se.tortevio.interfaces.public_4_7.LinkInformation_4_7;
import se.tortevio.interfaces.public_4_7.PosterItem_4_7;
import se.tortevio.interfaces.public_4_7.PosterTemplateConfiguration_4_7;
import se.tortevio.interfaces.public_4_7.Poster_4_7;
import se.tortevio.interfaces.public_4_7.PrcConfiguration_4_7;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_4_7.PrintBatch_4_7;
import se.tortevio.interfaces.public_4_7.PropertyId_4_7;
import se.tortevio.interfaces.public_4_7.SubcellInfo_4_7;
import se.tortevio.interfaces.public_4_7.SystemVersion_4_7;
import se.tortevio.interfaces.public_4_7.TransceiverInfo_4_7;
import se.tortevio.interfaces.public_4_7.UpdateStatus_4_7;
import se.tortevio.interfaces.public_4_7.VersionEntry_4_7;

@WebService(serviceName = "PricerPublicAPI_4_7", targetNamespace = "http://public_4_7.interface.tortevio.se/", name = "PricerPublicAPI_4_7")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class PricerPublicAPIWsImpl_4_7 implements PricerPublicAPI_4_7 {

    /**
     * Target of every call; only the one-argument constructor sets it, so it must be non-null
     * before any web method runs.
     */
    private PricerPublicAPI_4_7 api;

    /**
     * Public no-argument constructor, as JAX-WS requires of endpoint implementation classes; it
     * leaves api unset.
     */
    public PricerPublicAPIWsImpl_4_7() {
    }

    /**
     * Stores the delegate reference that all operations forward to.
     */
    public PricerPublicAPIWsImpl_4_7(PricerPublicAPI_4_7 api) {
        this.api = api;
    }

    // PricerPublicAPI Methods
    @Override @WebMethod @WebResult(name = "return") 
	public SystemVersion_4_7 getSystemVersion() throws RemoteException {
		// Every operation below follows this pattern: one call on api with the same arguments, its
		// result returned unchanged, and any exception from the delegate propagated to the SOAP
		// layer as a fault.
		return this.api.getSystemVersion();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<VersionEntry_4_7> getServerJarVersions() throws RemoteException {
		// A List result is sent as repeated "return" elements, one per entry.
		return this.api.getServerJarVersions();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String postImage(String fileName, byte type, byte[] img, int priority, Long groupId) throws RemoteException {
		// No @WebParam here, so the five request elements get default JAX-WS names arg0 to arg4 in
		// declaration order; img travels as base64 binary, and groupId, being a Long, may be
		// absent while priority cannot.
		return this.api.postImage(fileName, type, img, priority, groupId);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<ESL_4_7> getLinkedESLs(String itemId) throws RemoteException {
		// itemId has no @WebParam, so on the wire it is arg0.
		return this.api.getLinkedESLs(itemId);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public boolean isAlive(@WebParam(name = "level")int pingLevel) throws RemoteException {
		// The ping level is published as element "level", not "pingLevel"; what each level checks
		// is decided by the delegate.
		return this.api.isAlive(pingLevel);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String link(@WebParam(name = "itemId")String itemId,@WebParam(name = "barcode")String barcode,@WebParam(name = "linkInfo")LinkInformation_4_7 linkInfo) throws RemoteException {
		// Named parameters keep their Java names; linkInfo is a 4.7 bean that JAXB builds from the
		// request before it is forwarded.
		return this.api.link(itemId, barcode, linkInfo);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String unlink(@WebParam(name = "barcode")String barcode, @WebParam(name = "homeSubcellId")String homeSubcellId,@WebParam(name = "linkOrder")Integer linkOrder) throws RemoteException {
		// linkOrder is an Integer, so a request may omit it and the delegate then receives null.
		return this.api.unlink(barcode, homeSubcellId, linkOrder);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String unlinkItem(@WebParam(name = "itemId")String itemId, @WebParam(name = "homeSubcellId")String homeSubcellId) throws RemoteException {
		// Both identifiers are forwarded as plain Strings without any checks here.
		return this.api.unlinkItem(itemId, homeSubcellId);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<BaseStationInfo_4_7> getAllBasestations() throws RemoteException {
		return this.api.getAllBasestations();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<TransceiverInfo_4_7> getTransceivers(@WebParam(name = "name")String baseStationName) throws RemoteException {
		// Element "name" carries the base station name.
		return this.api.getTransceivers(baseStationName);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<SubcellInfo_4_7> getAllSubcells() throws RemoteException {
		return this.api.getAllSubcells();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public int getNoOfESLs(@WebParam(name = "subset")int eslSubset) throws RemoteException {
		// The subset code is passed as a plain int under element "subset"; its meaning lives in
		// the delegate.
		return this.api.getNoOfESLs(eslSubset);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<String> getESLs(@WebParam(name = "limit")Limit_4_7 limit,@WebParam(name = "subset")int eslSubset) throws RemoteException {
		// Returns identifiers as strings, not ESL_4_7 beans; getESL fetches a single one in full.
		return this.api.getESLs(limit, eslSubset);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public ESL_4_7 getESL(String barcode) throws RemoteException {
		// The barcode parameter is unnamed on the wire and appears as arg0.
		return this.api.getESL(barcode);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public int getTotalNumberOfItems() throws RemoteException {
		return this.api.getTotalNumberOfItems();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<GlobalParameter_4_7> getGlobalParameters() throws RemoteException {
		return this.api.getGlobalParameters();
	}
	@Override @WebMethod
	public void setGlobalParameters(List<GlobalParameter_4_7> gparms) throws RemoteException {
		// Void operations carry no @WebResult; their wrapped response is empty, so success shows
		// only as the absence of a fault.
		this.api.setGlobalParameters(gparms);
	}
	@Override @WebMethod
	public void setGlobalParameter(GlobalParameter_4_7 param) throws RemoteException {
		// Single-parameter counterpart of setGlobalParameters; the bean is forwarded as received.
		this.api.setGlobalParameter(param);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public UpdateStatus_4_7 getLastUpdateStatusByFileName(String filename) throws RemoteException {
		// The three status lookups differ only in their key: a file name, a numeric pid, or none
		// for the latest.
		return this.api.getLastUpdateStatusByFileName(filename);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public UpdateStatus_4_7 getUpdateStatus(int pid) throws RemoteException {
		return this.api.getUpdateStatus(pid);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public UpdateStatus_4_7 getLastUpdateStatus() throws RemoteException {
		return this.api.getLastUpdateStatus();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public BasicServerStatus_4_7 getBasicServerStatus() throws RemoteException {
		return this.api.getBasicServerStatus();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<String> getReportNames(@WebParam(name = "all")boolean untilUserRoleSelection) throws RemoteException {
		// Published as "all", though the Java name is untilUserRoleSelection; the boolean is
		// forwarded as it is.
		return this.api.getReportNames(untilUserRoleSelection);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String generateReportUsingDefaultLocale(@WebParam(name = "name")String name) throws RemoteException {
		// The report name arrives in element "name" and the delegate's String reply is returned
		// unchanged.
		return this.api.generateReportUsingDefaultLocale(name);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String deleteItem(@WebParam(name = "itemId")String itemId) throws RemoteException {
		// The delegate's String result is the only outcome reported to the client; nothing is
		// checked here.
		return this.api.deleteItem(itemId);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public Item_4_7 getItem(@WebParam(name = "itemId")String itemId) throws RemoteException {
		return this.api.getItem(itemId);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<Item_4_7> getItems(@WebParam(name = "itemIds")List<String> iids) throws RemoteException {
		// The identifier list arrives as repeated "itemIds" elements.
		return this.api.getItems(iids);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<ItemESLLink_4_7> getAllLinks(@WebParam(name = "limit")Limit_4_7 limit) throws RemoteException {
		// Limit_4_7 bounds the range of links returned.
		return this.api.getAllLinks(limit);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<ItemESLLinkList_4_7> getItemLinks(@WebParam(name = "itemIds")List<String> itemIds) throws RemoteException {
		// Same element name as getItems, "itemIds", but the result groups links per item.
		return this.api.getItemLinks(itemIds);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<Item_4_7> getItemRange(@WebParam(name = "limit")Limit_4_7 limit) throws RemoteException {
		return this.api.getItemRange(limit);
	}
	@Override @WebMethod
	public void forceUpdateAll() throws RemoteException {
		// Takes no input and returns nothing, so the response is an empty wrapper.
		this.api.forceUpdateAll();
	}
	@Override @WebMethod
	public void forceUpdate(@WebParam(name = "barcodes")Collection<String> barcodes) throws RemoteException {
		// The Collection is bound as repeated "barcodes" elements.
		this.api.forceUpdate(barcodes);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String updateItems(@WebParam(name = "items")List<Item_4_7> items) throws RemoteException {
		// Item beans are forwarded in the order received and the String reply is passed back as it
		// is.
		return this.api.updateItems(items);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String updateEslProperties(@WebParam(name = "esls")List<ESL_4_7> esls) throws RemoteException {
		// ESL beans are handed over unchanged; this class applies no filtering.
		return this.api.updateEslProperties(esls);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<ESLModel_4_7> getEslModels() throws RemoteException {
		return this.api.getEslModels();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<Poster_4_7> getAllPosters() throws RemoteException {
		return this.api.getAllPosters();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public Poster_4_7 getPoster(String posterName) throws RemoteException {
		// Poster operations take an unnamed parameter, so the poster name appears on the wire as
		// arg0.
		return this.api.getPoster(posterName);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<PosterItem_4_7> getPosterItems(String posterName) throws RemoteException {
		return this.api.getPosterItems(posterName);
	}
	@Override @WebMethod
	public void setPosterItems(String posterName, List<PosterItem_4_7> posterItems) throws RemoteException {
		// Two unnamed parameters, so the poster name is arg0 and the item list arg1.
		this.api.setPosterItems(posterName, posterItems);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public PosterTemplateConfiguration_4_7 getPosterTemplateConfiguration(String posterTemplateName) throws RemoteException {
		return this.api.getPosterTemplateConfiguration(posterTemplateName);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<PrcConfiguration_4_7> getPrcConfigurations() throws RemoteException {
		return this.api.getPrcConfigurations();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String generatePrc(PrcConfiguration_4_7 prcConfiguration) throws RemoteException {
		// The delegate's String result is returned unchanged to the caller.
		return this.api.generatePrc(prcConfiguration);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String getPrcStatus(String prcFileName) throws RemoteException {
		return this.api.getPrcStatus(prcFileName);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public byte[] getPrcFile(String prcFileName) throws RemoteException {
		// The whole file is returned as one byte array, sent base64-encoded inside a single
		// response.
		return this.api.getPrcFile(prcFileName);
	}
	@Override @WebMethod
	public int savePrintBatch(PrintBatch_4_7 printBatch) throws RemoteException {
		// Has no @WebResult, yet the int is still returned under the default result name "return".
		return this.api.savePrintBatch(printBatch);
	}
	@Override @WebMethod
	public void deletePrintBatch(int printBatchId) throws RemoteException {
		// The batch id is passed through unchanged; a missing batch is handled by the delegate.
		this.api.deletePrintBatch(printBatchId);
	}
	@Override @WebMethod
	public void printByBatchId(int batchId,String printerName, String trayName) throws RemoteException {
		// Prints a stored batch by id, whereas print below sends a batch bean given in the
		// request.
		this.api.printByBatchId(batchId, printerName, trayName);
	}
	@Override @WebMethod
	public void print(PrintBatch_4_7 printBatch,String printerName, String trayName) throws RemoteException {
		// All three parameters are unnamed, appearing as arg0 to arg2.
		this.api.print(printBatch, printerName, trayName);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public PrintBatch_4_7 getPrintBatch(int printBatchId) throws RemoteException {
		return this.api.getPrintBatch(printBatchId);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<PrintBatch_4_7> getAllPrintBatches() throws RemoteException {
		return this.api.getAllPrintBatches();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<String> getAllPrinters() throws RemoteException {
		return this.api.getAllPrinters();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public boolean createPfiBackup(boolean pfiData, boolean pfiImages) throws RemoteException {
		// The two flags are forwarded as given, in the order data then images.
		return this.api.createPfiBackup(pfiData, pfiImages);
	}
	@Override @WebMethod @WebResult(name = "return") 
	public String getPfiBackupStatus() throws RemoteException {
		return this.api.getPfiBackupStatus();
	}
	@Override @WebMethod
	public void refreshAllLabels() throws RemoteException {
		// Refresh operations are void, so only a fault tells the caller that the delegate failed.
		this.api.refreshAllLabels();
	}
	@Override @WebMethod
	public void refreshLabels(Collection<String> barcodes) throws RemoteException {
		// refreshLabels and refreshLinkedLabels both take a barcode collection and forward it
		// unchanged.
		this.api.refreshLabels(barcodes);
	}
	@Override @WebMethod
	public void refreshLinkedLabels(Collection<String> barcodes) throws RemoteException {
		this.api.refreshLinkedLabels(barcodes);
	}
	@Override @WebMethod
	public byte[] getPfiBackup() throws RemoteException {
		// No @WebResult; the backup bytes are sent base64-encoded under the default result name.
		return this.api.getPfiBackup();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<PropertyId_4_7> getAllEslPropertyIds() throws RemoteException {
		// Property ids are returned in their 4.7 form, exactly as the delegate produces them.
		return this.api.getAllEslPropertyIds();
	}
	@Override @WebMethod @WebResult(name = "return") 
	public List<PropertyId_4_7> getAllItemPropertyIds() throws RemoteException {
		// Same pattern as getAllEslPropertyIds, but for item properties.
		return this.api.getAllItemPropertyIds();
	}
	
}
