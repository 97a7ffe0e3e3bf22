/*
 * Exposes the public 5.0 API as an RMI remote object by forwarding every method to another
 * PricerPublicAPI_5_0 held in one final field, passing the arguments and returning the result
 * exactly as received. Because the class extends UnicastRemoteObject, the no-argument superclass
 * constructor, run implicitly by the constructor here, exports the instance for remote calls as
 * soon as it is built. No method adds validation, caching, conversion or locking, so null results,
 * boxed nulls and any exception thrown by the wrapped object reach the caller unchanged. Thread
 * safety therefore rests on the wrapped object, since RMI makes no promise about which threads
 * dispatch calls.
 */
package se.tortevio.bootloader;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import se.tortevio.interfaces.public_5_0.BaseStationInfo_5_0;
import se.tortevio.interfaces.public_5_0.BasicServerStatus_5_0;
import se.tortevio.interfaces.public_5_0.ESLModel_5_0;
import se.tortevio.interfaces.public_5_0.ESL_5_0;
import se.tortevio.interfaces.public_5_0.GlobalParameter_5_0;
import se.tortevio.interfaces.public_5_0.ItemESLLinkList_5_0;
import se.tortevio.interfaces.public_5_0.ItemESLLink_5_0;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.Limit_5_0;
import se.tortevio.interfaces.public_5_0.LinkInformation_5_0;
import se.tortevio.interfaces.public_5_0.LinkStatus_5_0;
import se.tortevio.interfaces.public_5_0.Page_5_0;
import se.tortevio.interfaces.public_5_0.PickListItem_5_0;
import se.tortevio.interfaces.public_5_0.PickList_5_0;
import se.tortevio.interfaces.public_5_0.PosterItem_5_0;
import se.tortevio.interfaces.public_5_0.PosterTemplateConfiguration_5_0;
import se.tortevio.interfaces.public_5_0.Poster_5_0;
import se.tortevio.interfaces.public_5_0.PrcConfiguration_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.PrintBatch_5_0;
import se.tortevio.interfaces.public_5_0.PropertyId_5_0;
import se.tortevio.interfaces.public_5_0.SubcellInfo_5_0;
import se.tortevio.interfaces.public_5_0.SystemVersion_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListTask_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightList_5_0;
import se.tortevio.interfaces.public_5_0.TransceiverInfo_5_0;
import se.tortevio.interfaces.public_5_0.UpdateStatus_5_0;
import se.tortevio.interfaces.public_5_0.VersionEntry_5_0;

public class PricerAPI_5_0_Delegate extends UnicastRemoteObject implements PricerPublicAPI_5_0, Remote {
    /**
     * A fixed serial version keeps the serialized form's identifier stable across rebuilds;
     * UnicastRemoteObject is Serializable through RemoteObject.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Target of every forwarded call, set once in the constructor and never replaced, so one
     * delegate always serves the same implementation; a null passed in is stored as is and fails
     * with NullPointerException only on the first forwarded call.
     */
    private final PricerPublicAPI_5_0 server;

    /**
     * The declared RemoteException comes from the implicit UnicastRemoteObject constructor, which
     * exports the object; the field assignment itself cannot throw.
     */
    public PricerAPI_5_0_Delegate(PricerPublicAPI_5_0 server) throws RemoteException {
        this.server = server;
    }

    @Override // from API
    public SystemVersion_5_0 getSystemVersion() throws RemoteException {
        return server.getSystemVersion();
    }

    @Override // from API
    public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException {
        // Returned lists, including null or empty ones, are handed back as is; over RMI they are
        // serialized to the client after this method returns.
        return server.getServerJarVersions();
    }

    /**
     * All five arguments go through untouched. The boxed updateTime may therefore arrive as null,
     * and no page or resize checks are made here.
     */
    @Override // from API
    public String postImage(String itemId, byte page, byte[] image, int resize, Long updateTime)
            throws RemoteException {
        return server.postImage(itemId, page, image, resize, updateTime);
    }

    @Override // from API
    public List<ESL_5_0> getLinkedESLs(String itemNumber) throws RemoteException {
        // itemNumber goes through with no trimming or null check, so the lookup rules are those of
        // the wrapped implementation.
        return server.getLinkedESLs(itemNumber);
    }

    /**
     * The level is passed through without a range check. The boxed result may be null if the
     * server returns null.
     */
    @Override // from API
    public Boolean isAlive(int level) throws RemoteException {
        return server.isAlive(level);
    }

    @Override // from API
    public LinkStatus_5_0 link(String itemKey, String eslId, LinkInformation_5_0 linkInformation)
            throws RemoteException {
        // The three link arguments are forwarded in the same order, and the LinkStatus_5_0
        // describing the outcome comes straight from the wrapped call.
        return server.link(itemKey, eslId, linkInformation);
    }

    @Override // from API
    public LinkStatus_5_0 unlink(String barcode, String homeSubcellId, Integer linkOrder) throws RemoteException {
        // linkOrder is boxed, so a null reaches the wrapped unlink unchanged; no unboxing happens
        // here.
        return server.unlink(barcode, homeSubcellId, linkOrder);
    }

    @Override // from API
    public LinkStatus_5_0 unlinkItem(String itemKey, String homeSubcellId) throws RemoteException {
        // Unlinking by item key takes no link order, unlike unlink, which takes a barcode and an
        // optional order.
        return server.unlinkItem(itemKey, homeSubcellId);
    }

    @Override // from API
    public LinkStatus_5_0 getLinkStatus(LinkStatus_5_0 linkEntry) throws RemoteException {
        // The LinkStatus_5_0 given as the query is forwarded as the same object; nothing it
        // already carries is altered here.
        return server.getLinkStatus(linkEntry);
    }

    @Override // from API
    public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException {
        return server.getAllBasestations();
    }

    @Override // from API
    public List<TransceiverInfo_5_0> getTransceivers(String basestation) throws RemoteException {
        // The basestation string is forwarded unchanged; an unknown or null name is handled only
        // by the wrapped implementation.
        return server.getTransceivers(basestation);
    }

    @Override // from API
    public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException {
        return server.getAllSubcells();
    }

    /**
     * The subset argument is forwarded unchanged and has the same meaning here as in getESLs.
     */
    @Override // from API
    public Integer getNoOfESLs(int subset) throws RemoteException {
        return server.getNoOfESLs(subset);
    }

    @Override // from API
    public List<String> getESLs(Limit_5_0 listLimit, int subset) throws RemoteException {
        // Paging bounds carried by Limit_5_0 are interpreted only by the wrapped implementation,
        // together with the subset value.
        return server.getESLs(listLimit, subset);
    }

    @Override // from API
    public ESL_5_0 getESL(String eslId) throws RemoteException {
        return server.getESL(eslId);
    }

    @Override
    public Integer getTotalNumberOfItems() throws RemoteException {
        // The boxed count is returned untouched, so a null from the wrapped call reaches callers,
        // who would get a NullPointerException if they auto-unbox it.
        return server.getTotalNumberOfItems();
    }

    // PRINTING

    @Override // from API
    public Integer savePrintBatch(PrintBatch_5_0 printBatch) throws RemoteException {
        // Print batches, ids, printer names and host names are forwarded unchanged; the delegate
        // neither stores batches nor checks that an id exists.
        return server.savePrintBatch(printBatch);
    }

    @Override // from API
    public String deletePrintBatch(int id) throws RemoteException {
        return server.deletePrintBatch(id);
    }

    @Override // from API
    public String printByBatchId(int id, String printerName, String hostname) throws RemoteException {
        return server.printByBatchId(id, printerName, hostname);
    }

    @Override // from API
    public String print(PrintBatch_5_0 printBatch, String printerName, String hostname) throws RemoteException {
        // Printing works two ways: by an int id or with a full PrintBatch_5_0 object, each with
        // the same printer and host strings.
        return server.print(printBatch, printerName, hostname);
    }

    @Override // from API
    public PrintBatch_5_0 getPrintBatch(int id) throws RemoteException {
        return server.getPrintBatch(id);
    }

    @Override // from API
    public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException {
        return server.getAllPrintBatches();
    }

    @Override // from API
    public List<String> getAllPrinters() throws RemoteException {
        return server.getAllPrinters();
    }

    // GLOBAL PARAMETERS

    @Override
    public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException {
        return server.getGlobalParameters();
    }

    @Override
    public String setGlobalParameters(List<GlobalParameter_5_0> globalParameters) throws RemoteException {
        // The whole list is forwarded in one call, while setGlobalParameter forwards a single
        // parameter; neither merges with values read through getGlobalParameters.
        return server.setGlobalParameters(globalParameters);
    }

    @Override
    public String setGlobalParameter(GlobalParameter_5_0 parameter) throws RemoteException {
        return server.setGlobalParameter(parameter);
    }

    // Import and files

    @Override
    public UpdateStatus_5_0 getLastUpdateStatusByFileName(String fileName) throws RemoteException {
        // Three lookups of UpdateStatus_5_0, by file name, by int file id or the latest one;
        // nothing is cached here, so each call reaches the wrapped implementation.
        return server.getLastUpdateStatusByFileName(fileName);
    }

    @Override
    public UpdateStatus_5_0 getUpdateStatus(int fileId) throws RemoteException {
        return server.getUpdateStatus(fileId);
    }

    @Override
    public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException {
        return server.getLastUpdateStatus();
    }

    @Override
    public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException {
        return server.getBasicServerStatus();
    }

    // Reports

    @Override
    public List<String> getReportNames(boolean includeAll) throws RemoteException {
        // The includeAll flag is forwarded as given; what it filters is decided by the wrapped
        // implementation.
        return server.getReportNames(includeAll);
    }

    @Override
    public String generateReportUsingDefaultLocale(String reportName) throws RemoteException {
        return server.generateReportUsingDefaultLocale(reportName);
    }

    ////////////////////////////////////////////
    // ITEM Management
    ////////////////////////////////////////////

    @Override // from API
    public String deleteItem(String itemKey) throws RemoteException {
        return server.deleteItem(itemKey);
    }

    @Override
    public Item_5_0 getItem(String itemKey) throws RemoteException {
        return server.getItem(itemKey);
    }

    @Override
    public List<Item_5_0> getItems(List<String> itemKeys) throws RemoteException {
        // The key list is forwarded as the same reference with no copy made here, so the wrapped
        // implementation sees the caller's list object.
        return server.getItems(itemKeys);
    }

    @Override
    public List<Item_5_0> getItemRange(Limit_5_0 limit) throws RemoteException {
        return server.getItemRange(limit);
    }

    @Override
    public List<ItemESLLink_5_0> getAllLinks(Limit_5_0 listLimit) throws RemoteException {
        return server.getAllLinks(listLimit);
    }

    @Override
    public List<ItemESLLinkList_5_0> getItemLinks(List<String> itemKeys) throws RemoteException {
        return server.getItemLinks(itemKeys);
    }

    @Override
    public String forceUpdateAll() throws RemoteException {
        // The all-labels variants take no arguments; the Collection variants accept any Collection
        // of ids and forward it without converting it to a list.
        return server.forceUpdateAll();
    }

    @Override
    public String forceUpdate(Collection<String> eslIds) throws RemoteException {
        return server.forceUpdate(eslIds);
    }

    @Override
    public String refreshAllLabels() throws RemoteException {
        return server.refreshAllLabels();
    }

    @Override
    public String refreshLabels(Collection<String> eslIds) throws RemoteException {
        return server.refreshLabels(eslIds);
    }

    @Override
    public String refreshLinkedLabels(Collection<String> itemKeys) throws RemoteException {
        return server.refreshLinkedLabels(itemKeys);
    }

    @Override
    public String updateItems(List<Item_5_0> toUpdate) throws RemoteException {
        // Bulk updates forward the whole list in one call; partial failures are reported only
        // through the returned String from the wrapped implementation.
        return server.updateItems(toUpdate);
    }

    @Override
    public String updateEslProperties(List<ESL_5_0> esls) throws RemoteException {
        return server.updateEslProperties(esls);
    }

    @Override
    public String updateLinkProperties(List<ESL_5_0> esls) throws RemoteException {
        return server.updateLinkProperties(esls);
    }

    @Override
    public List<ESLModel_5_0> getEslModels() throws RemoteException {
        return server.getEslModels();
    }

    @Override
    public List<Poster_5_0> getAllPosters() throws RemoteException {
        return server.getAllPosters();
    }

    @Override
    public Poster_5_0 getPoster(String posterId) throws RemoteException {
        return server.getPoster(posterId);
    }

    @Override
    public List<PosterItem_5_0> getPosterItems(String posterId) throws RemoteException {
        return server.getPosterItems(posterId);
    }

    @Override
    public String setPosterItems(String posterId, List<PosterItem_5_0> items) throws RemoteException {
        // posterId and the item list are forwarded as a pair in one call.
        return server.setPosterItems(posterId, items);
    }

    @Override
    public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(String templateName) throws RemoteException {
        return server.getPosterTemplateConfiguration(templateName);
    }

    // PRCs

    @Override
    public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException {
        return server.getPrcConfigurations();
    }

    @Override
    public String generatePrc(PrcConfiguration_5_0 prcConfiguration) throws RemoteException {
        // PRC generation, status and file retrieval all go straight through; status and file are
        // looked up by the prcUUID string given by the caller.
        return server.generatePrc(prcConfiguration);
    }

    @Override
    public String getPrcStatus(String prcUUID) throws RemoteException {
        return server.getPrcStatus(prcUUID);
    }

    @Override
    public byte[] getPrcFile(String prcUUID) throws RemoteException {
        // The PRC file comes back as a whole byte array held in memory and, over RMI, is
        // serialized in a single reply.
        return server.getPrcFile(prcUUID);
    }

    // Backup

    @Override
    public Boolean createPfiBackup(boolean includeItems, boolean includeLinks) throws RemoteException {
        // Both flags are forwarded unchanged, and the boxed Boolean result may be null if the
        // wrapped call returns null.
        return server.createPfiBackup(includeItems, includeLinks);
    }

    @Override
    public String getPfiBackupStatus() throws RemoteException {
        return server.getPfiBackupStatus();
    }

    @Override
    public byte[] getPfiBackup() throws RemoteException {
        // The backup also arrives as one byte array, so its full size is held in memory for the
        // call.
        return server.getPfiBackup();
    }

    // DEFINITIONS

    @Override
    public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException {
        return server.getAllEslPropertyIds();
    }

    @Override
    public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException {
        return server.getAllLinkPropertyIds();
    }

    @Override
    public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException {
        return server.getAllItemPropertyIds();
    }

    @Override
    public List<PickList_5_0> getPickLists(Page_5_0 page, int range) throws RemoteException {
        // The page and range values are forwarded as given, with no bounds check here.
        return server.getPickLists(page, range);
    }

    @Override
    public PickList_5_0 getPickList(String pickListId) throws RemoteException {
        return server.getPickList(pickListId);
    }

    @Override
    public PickList_5_0 createPickList(String pickListId, Date expirationDate, String name,
            List<PickListItem_5_0> pickListItems) throws RemoteException {
        // expirationDate is forwarded as the same Date reference, so null passes through to the
        // wrapped implementation.
        return server.createPickList(pickListId, expirationDate, name, pickListItems);
    }

    @Override
    public String removePickList(long masterId) throws RemoteException {
        // Removal goes by a long masterId, while getPickList looks lists up by their String id.
        return server.removePickList(masterId);
    }

    @Override
    public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page, int range) throws RemoteException {
        return server.getTaskToLightLists(page, range);
    }

    @Override
    public TaskToLightList_5_0 getTaskToLightList(long masterId) throws RemoteException {
        return server.getTaskToLightList(masterId);
    }

    @Override
    public TaskToLightList_5_0 createTaskToLightList(String listId, String name, List<String> eslIds,
            List<TaskToLightListTask_5_0> tasks) throws RemoteException {
        // ESL ids and tasks are forwarded as separate lists, in the order given.
        return server.createTaskToLightList(listId, name, eslIds, tasks);
    }

    @Override
    public String removeTaskToLightList(long masterId) throws RemoteException {
        return server.removeTaskToLightList(masterId);
    }

    @Override
    public String flashLedOn(String barcode, int color, boolean flashFast, boolean continuous)
            throws RemoteException {
        // The int color and both flags are forwarded without a range check.
        return server.flashLedOn(barcode, color, flashFast, continuous);
    }

    @Override
    public String flashLedOff(String barcode, boolean clearList) throws RemoteException {
        return server.flashLedOff(barcode, clearList);
    }

    @Override
    public String getLastError() throws RemoteException {
        // Takes no arguments, so what it reports depends only on state in the wrapped
        // implementation; the delegate keeps no state besides its reference.
        return server.getLastError();
    }

}
