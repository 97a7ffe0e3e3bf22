/*
 * Declares the remote operations of the 5.0 public API, covering items and their ESL links, base
 * stations, transceivers and subcells, global parameters, update status, reports, posters, PRC
 * files, print batches, PFI backups, pick lists, task to light lists and LEDs. The interface
 * extends Remote and every method declares RemoteException, as RMI requires of each method a
 * client calls through a stub. Arguments and results cross the wire by Java serialization, so
 * every _5_0 type used here implements Serializable.
 */
package se.tortevio.interfaces.public_5_0;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Public API version 5.0, served over RMI and, through PricerPublicAPIWsImpl_5_0, as a web service.
 */
public interface PricerPublicAPI_5_0 extends Remote {

    public SystemVersion_5_0 getSystemVersion() throws RemoteException;

    public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException;

    /**
     * The page is a byte, so only pages from -128 to 127 can be passed; updateTime is a boxed Long
     * and so, unlike resize, can be sent as null.
     */
    public String postImage(String itemId, byte page, byte[] image, int resize, Long updateTime) throws RemoteException;

    public List<ESL_5_0> getLinkedESLs(String itemId) throws RemoteException;

    public Boolean isAlive(int level) throws RemoteException;

    public LinkStatus_5_0 link(String itemId, String barcode, LinkInformation_5_0 linkInfo) throws RemoteException;

    public LinkStatus_5_0 unlink(String barcode, String homeSubcellId, Integer linkOrder) throws RemoteException;

    /**
     * Argument and result have the same type that link, unlink and unlinkItem return.
     */
    public LinkStatus_5_0 getLinkStatus(LinkStatus_5_0 linkStatus) throws RemoteException;

    public LinkStatus_5_0 unlinkItem(String itemId, String homeSubcellId) throws RemoteException;

    public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException;

    public List<TransceiverInfo_5_0> getTransceivers(String name) throws RemoteException;

    public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException;

    /**
     * Takes the same int subset argument as getESLs.
     */
    public Integer getNoOfESLs(int subset) throws RemoteException;

    public List<String> getESLs(Limit_5_0 limit, int subset) throws RemoteException;

    public ESL_5_0 getESL(String barcode) throws RemoteException;

    public Integer getTotalNumberOfItems() throws RemoteException;

    public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException;

    public String setGlobalParameters(List<GlobalParameter_5_0> globalParameters) throws RemoteException;

    public String setGlobalParameter(GlobalParameter_5_0 globalParameter) throws RemoteException;

    public UpdateStatus_5_0 getLastUpdateStatusByFileName(String dataFileName) throws RemoteException;

    public UpdateStatus_5_0 getUpdateStatus(int fileId) throws RemoteException;

    public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException;

    public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException;

    public List<String> getReportNames(boolean all) throws RemoteException;

    public String generateReportUsingDefaultLocale(String name) throws RemoteException;

    public String deleteItem(String itemId) throws RemoteException;

    public Item_5_0 getItem(String itemId) throws RemoteException;

    public List<Item_5_0> getItems(List<String> itemIds) throws RemoteException;

    public List<ItemESLLink_5_0> getAllLinks(Limit_5_0 limit) throws RemoteException;

    public List<ItemESLLinkList_5_0> getItemLinks(List<String> itemIds) throws RemoteException;

    public List<Item_5_0> getItemRange(Limit_5_0 limit) throws RemoteException;

    public String forceUpdateAll() throws RemoteException;

    /**
     * Takes any Collection rather than a List; under RMI the collection class and its elements
     * must both be Serializable, or the call fails before it reaches the server.
     */
    public String forceUpdate(Collection<String> barcodes) throws RemoteException;

    public String updateItems(List<Item_5_0> items) throws RemoteException;

    public String updateEslProperties(List<ESL_5_0> esls) throws RemoteException;

    public String updateLinkProperties(List<ESL_5_0> esls) throws RemoteException;

    public List<ESLModel_5_0> getEslModels() throws RemoteException;

    public List<Poster_5_0> getAllPosters() throws RemoteException;

    public Poster_5_0 getPoster(String posterId) throws RemoteException;

    public List<PosterItem_5_0> getPosterItems(String posterId) throws RemoteException;

    public String setPosterItems(String posterId, List<PosterItem_5_0> items) throws RemoteException;

    public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(String templateName) throws RemoteException;

    public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException;

    public String generatePrc(PrcConfiguration_5_0 configuration) throws RemoteException;

    public String getPrcStatus(String name) throws RemoteException;

    /**
     * The whole file comes back as one byte array, so its size is bounded by what a single RMI
     * reply and the client heap can hold.
     */
    public byte[] getPrcFile(String name) throws RemoteException;

    /**
     * The result is a boxed Integer; passing it straight to printByBatchId or deletePrintBatch,
     * which take an int, unboxes it and throws NullPointerException if it is null.
     */
    public Integer savePrintBatch(PrintBatch_5_0 batch) throws RemoteException;

    public String deletePrintBatch(int batchId) throws RemoteException;

    public String printByBatchId(int batchId, String printerName, String hostname) throws RemoteException;

    public String print(PrintBatch_5_0 batch, String printerName, String hostname) throws RemoteException;

    public PrintBatch_5_0 getPrintBatch(int batchId) throws RemoteException;

    public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException;

    public List<String> getAllPrinters() throws RemoteException;

    public Boolean createPfiBackup(boolean includeItems, boolean includeLinks) throws RemoteException;

    public String getPfiBackupStatus() throws RemoteException;

    public String refreshAllLabels() throws RemoteException;

    public String refreshLabels(Collection<String> barcodes) throws RemoteException;

    public String refreshLinkedLabels(Collection<String> itemIds) throws RemoteException;

    /**
     * Returns the backup in one byte array, with the same size bound as getPrcFile.
     */
    public byte[] getPfiBackup() throws RemoteException;

    public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException;

    public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException;

    public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException;

    public List<PickList_5_0> getPickLists(Page_5_0 page, int pageSize) throws RemoteException;

    public PickList_5_0 getPickList(String id) throws RemoteException;

    public PickList_5_0 createPickList(String pickListId, Date createTime, String marketPlace, List<PickListItem_5_0> itemlist) throws RemoteException;

    public String removePickList(long id) throws RemoteException;

    public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page, int pageSize) throws RemoteException;

    public TaskToLightList_5_0 getTaskToLightList(long id) throws RemoteException;

    public TaskToLightList_5_0 createTaskToLightList(String id, String reference, List<String> barcodes, List<TaskToLightListTask_5_0> tasks) throws RemoteException;

    public String removeTaskToLightList(long id) throws RemoteException;

    public String flashLedOn(String barcode, int intensity, boolean flashing, boolean repeat) throws RemoteException;

    public String flashLedOff(String barcode, boolean sendToEsl) throws RemoteException;

    public String getLastError() throws RemoteException;
}
