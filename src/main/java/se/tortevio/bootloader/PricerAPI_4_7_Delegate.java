/*
 * Exposes a PricerPublicAPI_4_7 implementation to remote clients over Java RMI. Because the class
 * extends UnicastRemoteObject, the delegate is exported when it is constructed. Every interface
 * method forwards its arguments unchanged to the wrapped implementation and returns its result,
 * adding no validation, caching or conversion. RMI marshalling copies the arguments and the
 * serializable results, and exceptions the implementation throws are marshalled back to the
 * caller.
 */
package se.tortevio.bootloader;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.List;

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

public class PricerAPI_4_7_Delegate extends UnicastRemoteObject implements PricerPublicAPI_4_7, Remote{
    /**
     * A fixed serialVersionUID keeps serialized forms of this class compatible for as long as its
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This reference is the delegate's only state. It is final and nothing else is kept, so
     * concurrent RMI dispatch threads can call in at once; any thread-safety requirement falls on
     * the wrapped implementation.
     */
    private final PricerPublicAPI_4_7 server;

    /**
     * The implicit super() call exports this object on an anonymous port, which is why the
     * constructor declares RemoteException. serverImpl is stored without a null check, so a null
     * only shows up as a NullPointerException on the first remote call.
     */
    public PricerAPI_4_7_Delegate(PricerPublicAPI_4_7 serverImpl) throws RemoteException{
        this.server = serverImpl;
    }

    public SystemVersion_4_7 getSystemVersion() throws RemoteException{
        return this.server.getSystemVersion();
    }

    public List<VersionEntry_4_7> getServerJarVersions() throws RemoteException{
        return this.server.getServerJarVersions();
    }

    /**
     * page and resize go through as received. updateTime is a boxed Long, so a caller may send
     * null and the implementation receives null. The image bytes arrive as RMI's deserialized copy
     * of the caller's array.
     */
    public String postImage(String itemId, byte page, byte[] image, int resize, Long updateTime) throws RemoteException{
        return this.server.postImage(itemId, page, image, resize, updateTime);
    }

    public List<ESL_4_7> getLinkedESLs(String itemId) throws RemoteException{
        return this.server.getLinkedESLs(itemId);
    }

    /**
     * The level is not interpreted here. A successful return therefore shows only that the RMI
     * path works, plus whatever the implementation checks for that level.
     */
    public boolean isAlive(int level) throws RemoteException{
        return this.server.isAlive(level);
    }

    public String link(String itemId, String eslId, LinkInformation_4_7 linkInformation)
      throws RemoteException{
        return this.server.link(itemId, eslId, linkInformation);
    }

    /**
     * linkOrder is a boxed Integer, so a null is forwarded as null rather than being defaulted to
     * any number.
     */
    public String unlink(String barcode, String homeSubcellId, Integer linkOrder)
      throws RemoteException{
        return this.server.unlink(barcode, homeSubcellId, linkOrder);
    }

    public String unlinkItem(String itemId, String homeSubcellId)
      throws RemoteException{
        return this.server.unlinkItem(itemId, homeSubcellId);
    }

    public List<BaseStationInfo_4_7> getAllBasestations() throws RemoteException{
        return this.server.getAllBasestations();
    }

    public List<TransceiverInfo_4_7> getTransceivers(String name) throws RemoteException{
        return this.server.getTransceivers(name);
    }

    public List<SubcellInfo_4_7> getAllSubcells() throws RemoteException{
        return this.server.getAllSubcells();
    }

    /**
     * subset is passed through uninterpreted; what its values mean is decided by the
     * server.
     */
    public int getNoOfESLs(int subset) throws RemoteException{
        return this.server.getNoOfESLs(subset);
    }

    /**
     * limit and subset reach the implementation as received; how a limit pages the result is
     * decided there.
     */
    public List<String> getESLs(Limit_4_7 limit, int subset) throws RemoteException{
        return this.server.getESLs(limit, subset);
    }

    public ESL_4_7 getESL(String eslId) throws RemoteException{
        return this.server.getESL(eslId);
    }

    public int getTotalNumberOfItems() throws RemoteException{
        return this.server.getTotalNumberOfItems();
    }

    public int savePrintBatch(PrintBatch_4_7 printBatch)
      throws RemoteException{
        return this.server.savePrintBatch(printBatch);
    }

    public void deletePrintBatch(int printBatchId)
      throws RemoteException{
        this.server.deletePrintBatch(printBatchId);
    }

    /**
     * The print-batch calls differ only in how the batch is named. print sends a whole
     * PrintBatch_4_7 object, while printByBatchId, getPrintBatch and deletePrintBatch send only an
     * int id.
     */
    public void printByBatchId(int printBatchId, String printer, String user)
      throws RemoteException{
        this.server.printByBatchId(printBatchId, printer, user);
    }

    public void print(PrintBatch_4_7 printBatch, String printer, String user)
      throws RemoteException{
        this.server.print(printBatch, printer, user);
    }

    public PrintBatch_4_7 getPrintBatch(int printBatchId)
      throws RemoteException{
        return this.server.getPrintBatch(printBatchId);
    }

    public List<PrintBatch_4_7> getAllPrintBatches() throws RemoteException{
        return this.server.getAllPrintBatches();
    }

    public List<String> getAllPrinters() throws RemoteException{
        return this.server.getAllPrinters();
    }

    public List<GlobalParameter_4_7> getGlobalParameters() throws RemoteException{
        return this.server.getGlobalParameters();
    }

    /**
     * This method sends the whole list in one remote call, while setGlobalParameter below sends
     * one parameter per call. Updating many parameters with the list form therefore needs one
     * round trip instead of one per parameter.
     */
    public void setGlobalParameters(List<GlobalParameter_4_7> parameters) throws RemoteException{
        this.server.setGlobalParameters(parameters);
    }

    public void setGlobalParameter(GlobalParameter_4_7 parameter) throws RemoteException{
        this.server.setGlobalParameter(parameter);
    }

    public UpdateStatus_4_7 getLastUpdateStatusByFileName(String fileName) throws RemoteException{
        return this.server.getLastUpdateStatusByFileName(fileName);
    }

    public UpdateStatus_4_7 getUpdateStatus(int updateStatusId) throws RemoteException{
        return this.server.getUpdateStatus(updateStatusId);
    }

    public UpdateStatus_4_7 getLastUpdateStatus() throws RemoteException{
        return this.server.getLastUpdateStatus();
    }

    public BasicServerStatus_4_7 getBasicServerStatus() throws RemoteException{
        return this.server.getBasicServerStatus();
    }

    public List<String> getReportNames(boolean includeHidden) throws RemoteException{
        return this.server.getReportNames(includeHidden);
    }

    public String generateReportUsingDefaultLocale(String reportName)
      throws RemoteException{
        return this.server.generateReportUsingDefaultLocale(reportName);
    }

    public String deleteItem(String itemId) throws RemoteException{
        return this.server.deleteItem(itemId);
    }

    public Item_4_7 getItem(String itemId) throws RemoteException{
        return this.server.getItem(itemId);
    }

    /**
     * Whether missing ids are skipped or reported is left to the implementation; this method
     * returns its list unchanged.
     */
    public List<Item_4_7> getItems(List<String> requestedItems) throws RemoteException{
        return this.server.getItems(requestedItems);
    }

    public List<Item_4_7> getItemRange(Limit_4_7 limit) throws RemoteException{
        return this.server.getItemRange(limit);
    }

    public List<ItemESLLink_4_7> getAllLinks(Limit_4_7 limit) throws RemoteException{
        return this.server.getAllLinks(limit);
    }

    public List<ItemESLLinkList_4_7> getItemLinks(List<String> itemIds) throws RemoteException{
        return this.server.getItemLinks(itemIds);
    }

    /**
     * Each void command returns once the implementation's method returns. Whether the work is
     * finished by then or only queued is not decided here.
     */
    public void forceUpdateAll() throws RemoteException{
        this.server.forceUpdateAll();
    }

    /**
     * Collection parameters are marshalled, so the implementation gets its own copy, and any
     * changes it makes are not seen by the caller.
     */
    public void forceUpdate(Collection<String> eslIds) throws RemoteException{
        this.server.forceUpdate(eslIds);
    }
    
    public void refreshAllLabels() throws RemoteException{
        this.server.refreshAllLabels();
    }

    public void refreshLabels(Collection<String> eslIds) throws RemoteException{
        this.server.refreshLabels(eslIds);
    }
    
    public void refreshLinkedLabels(Collection<String> itemIds) throws RemoteException{
        this.server.refreshLinkedLabels(itemIds);
    }
    
    /**
     * The String result is returned unchanged for the caller to interpret, as are those of the
     * other update, link and delete calls.
     */
    public String updateItems(List<Item_4_7> items) throws RemoteException{
        return this.server.updateItems(items);
    }

    public String updateEslProperties(List<ESL_4_7> eslList) throws RemoteException{
        return this.server.updateEslProperties(eslList);
    }

    public List<ESLModel_4_7> getEslModels() throws RemoteException{
        return this.server.getEslModels();
    }

    public List<Poster_4_7> getAllPosters() throws RemoteException{
        return this.server.getAllPosters();
    }

    public Poster_4_7 getPoster(String posterId) throws RemoteException{
        return this.server.getPoster(posterId);
    }

    public List<PosterItem_4_7> getPosterItems(String posterId) throws RemoteException{
        return this.server.getPosterItems(posterId);
    }

    /**
     * posterItems is forwarded whole for the given posterId; nothing here merges it with the items
     * already stored.
     */
    public void setPosterItems(String posterId, List<PosterItem_4_7> posterItems)
      throws RemoteException{
        this.server.setPosterItems(posterId, posterItems);
    }

    public PosterTemplateConfiguration_4_7 getPosterTemplateConfiguration(String posterId)
      throws RemoteException{
        return this.server.getPosterTemplateConfiguration(posterId);
    }

    public List<PrcConfiguration_4_7> getPrcConfigurations() throws RemoteException{
        return this.server.getPrcConfigurations();
    }

    /**
     * generatePrc, getPrcStatus and getPrcFile are three separate remote calls. The delegate
     * stores nothing between them, so the caller must keep any id that ties them together.
     */
    public String generatePrc(PrcConfiguration_4_7 prcConfiguration)
      throws RemoteException{
        return this.server.generatePrc(prcConfiguration);
    }

    public String getPrcStatus(String generationId) throws RemoteException{
        return this.server.getPrcStatus(generationId);
    }

    public byte[] getPrcFile(String generationId) throws RemoteException{
        return this.server.getPrcFile(generationId);
    }

    /**
     * The PFI backup calls likewise keep no state here. createPfiBackup, getPfiBackupStatus and
     * getPfiBackup each forward straight to the implementation, and the backup bytes come back as
     * one array in a single response.
     */
    public boolean createPfiBackup(boolean includeItems, boolean includeLinks)
      throws RemoteException{
        return this.server.createPfiBackup(includeItems, includeLinks);
    }

    public String getPfiBackupStatus() throws RemoteException{
        return this.server.getPfiBackupStatus();
    }

    public byte[] getPfiBackup() throws RemoteException{
        return this.server.getPfiBackup();
    }

    /**
     * Both property-id lists are fetched fresh from the implementation on every call; nothing is
     * cached.
     */
    public List<PropertyId_4_7> getAllEslPropertyIds() throws RemoteException{
        return this.server.getAllEslPropertyIds();
    }

    public List<PropertyId_4_7> getAllItemPropertyIds() throws RemoteException{
        return this.server.getAllItemPropertyIds();
    }
}
