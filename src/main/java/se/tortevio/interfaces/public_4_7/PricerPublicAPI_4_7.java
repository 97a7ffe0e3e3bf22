/*
 * Declares every call of public API 4.7 that clients reach through RMI stubs. Because it extends
 * Remote, each method must declare RemoteException, which also lets NotAuthorizedException reach
 * the caller. Arguments and results travel by serialization, so each parameter and return type is
 * a primitive, a String, a byte array, a collection or one of the Serializable _4_7 classes.
 * Several methods share a key: Limit_4_7 windows, an eslSubset number, print batch ids, PRC file
 * names.
 */
package se.tortevio.interfaces.public_4_7;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

/**
 * Public API version 4.7, served over RMI and, through PricerPublicAPIWsImpl_4_7, as a web service.
 */
public interface PricerPublicAPI_4_7 extends Remote {

    public SystemVersion_4_7 getSystemVersion() throws RemoteException;

    public List<VersionEntry_4_7> getServerJarVersions() throws RemoteException;

    /**
     * The image travels as one byte array inside the call; groupId is a Long and so may be null,
     * unlike priority.
     */
    public String postImage(String fileName, byte type, byte[] img, int priority, Long groupId) throws RemoteException;

    public List<ESL_4_7> getLinkedESLs(String itemId) throws RemoteException;

    public boolean isAlive(int pingLevel) throws RemoteException;

    public String link(String itemId, String barcode, LinkInformation_4_7 linkInfo) throws RemoteException;

    /**
     * linkOrder is an Integer, so it may be null; homeSubcellId also appears in unlinkItem and
     * LinkInformation_4_7.
     */
    public String unlink(String barcode, String homeSubcellId, Integer linkOrder) throws RemoteException;

    public String unlinkItem(String itemId, String homeSubcellId) throws RemoteException;

    public List<BaseStationInfo_4_7> getAllBasestations() throws RemoteException;

    public List<TransceiverInfo_4_7> getTransceivers(String baseStationName) throws RemoteException;

    public List<SubcellInfo_4_7> getAllSubcells() throws RemoteException;

    /**
     * Takes the same eslSubset number as getESLs, so a caller can count a subset before paging
     * through it with Limit_4_7 windows.
     */
    public int getNoOfESLs(int eslSubset) throws RemoteException;

    public List<String> getESLs(Limit_4_7 limit, int eslSubset) throws RemoteException;

    public ESL_4_7 getESL(String barcode) throws RemoteException;

    public int getTotalNumberOfItems() throws RemoteException;

    public List<GlobalParameter_4_7> getGlobalParameters() throws RemoteException;

    public void setGlobalParameters(List<GlobalParameter_4_7> gparms) throws RemoteException;

    public void setGlobalParameter(GlobalParameter_4_7 param) throws RemoteException;

    /**
     * The three update-status lookups differ only in key: a file name, an int pid, or none.
     */
    public UpdateStatus_4_7 getLastUpdateStatusByFileName(String filename) throws RemoteException;

    public UpdateStatus_4_7 getUpdateStatus(int pid) throws RemoteException;

    public UpdateStatus_4_7 getLastUpdateStatus() throws RemoteException;

    public BasicServerStatus_4_7 getBasicServerStatus() throws RemoteException;

    public List<String> getReportNames(boolean untilUserRoleSelection) throws RemoteException;

    public String generateReportUsingDefaultLocale(String name) throws RemoteException;

    public String deleteItem(String itemId) throws RemoteException;

    public Item_4_7 getItem(String itemId) throws RemoteException;

    public List<Item_4_7> getItems(List<String> iids) throws RemoteException;

    public List<ItemESLLink_4_7> getAllLinks(Limit_4_7 limit) throws RemoteException;

    public List<ItemESLLinkList_4_7> getItemLinks(List<String> itemIds) throws RemoteException;

    public List<Item_4_7> getItemRange(Limit_4_7 limit) throws RemoteException;

    public void forceUpdateAll() throws RemoteException;

    /**
     * The Collection crosses RMI by serialization, so the concrete collection a caller passes must
     * itself be serializable; the same holds for refreshLabels and refreshLinkedLabels.
     */
    public void forceUpdate(Collection<String> barcodes) throws RemoteException;

    public String updateItems(List<Item_4_7> items) throws RemoteException;

    public String updateEslProperties(List<ESL_4_7> esls) throws RemoteException;

    public List<ESLModel_4_7> getEslModels() throws RemoteException;

    public List<Poster_4_7> getAllPosters() throws RemoteException;

    public Poster_4_7 getPoster(String posterName) throws RemoteException;

    public List<PosterItem_4_7> getPosterItems(String posterName) throws RemoteException;

    public void setPosterItems(String posterName, List<PosterItem_4_7> posterItems) throws RemoteException;

    public PosterTemplateConfiguration_4_7 getPosterTemplateConfiguration(String posterTemplateName) throws RemoteException;

    public List<PrcConfiguration_4_7> getPrcConfigurations() throws RemoteException;

    /**
     * getPrcStatus and getPrcFile take a PRC file name as a String; getPrcFile returns the whole
     * file as one byte array.
     */
    public String generatePrc(PrcConfiguration_4_7 prcConfiguration) throws RemoteException;

    public String getPrcStatus(String prcFileName) throws RemoteException;

    public byte[] getPrcFile(String prcFileName) throws RemoteException;

    /**
     * Returns an int, the same type as the batch ids taken by deletePrintBatch, printByBatchId and
     * getPrintBatch; print takes a batch directly instead.
     */
    public int savePrintBatch(PrintBatch_4_7 printBatch) throws RemoteException;

    public void deletePrintBatch(int printBatchId) throws RemoteException;

    public void printByBatchId(int batchId, String printerName, String trayName) throws RemoteException;

    public void print(PrintBatch_4_7 printBatch, String printerName, String trayName) throws RemoteException;

    public PrintBatch_4_7 getPrintBatch(int printBatchId) throws RemoteException;

    public List<PrintBatch_4_7> getAllPrintBatches() throws RemoteException;

    public List<String> getAllPrinters() throws RemoteException;

    /**
     * getPfiBackupStatus and getPfiBackup take no argument, so they need no handle from this call;
     * getPfiBackup returns the backup as one byte array.
     */
    public boolean createPfiBackup(boolean pfiData, boolean pfiImages) throws RemoteException;

    public String getPfiBackupStatus() throws RemoteException;

    public void refreshAllLabels() throws RemoteException;

    public void refreshLabels(Collection<String> barcodes) throws RemoteException;

    public void refreshLinkedLabels(Collection<String> barcodes) throws RemoteException;

    public byte[] getPfiBackup() throws RemoteException;

    public List<PropertyId_4_7> getAllEslPropertyIds() throws RemoteException;

    public List<PropertyId_4_7> getAllItemPropertyIds() throws RemoteException;
}
