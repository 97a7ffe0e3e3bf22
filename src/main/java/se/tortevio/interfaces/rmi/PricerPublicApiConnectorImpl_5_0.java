/*
 * Gives each RMI client whose username and token yield a challenge its own randomly named registry
 * entry, behind which calls reach the shared public API only while that client's token still
 * validates. getLoginChallenge obtains a challenge from UserService together with a callback that
 * drops the challenge's name mapping and unbinds that name. getApiName checks the credentials,
 * then creates or reuses a random name keyed by the returned challenge. A new name gets a dynamic
 * proxy whose ApiInvocationHandler tests the token on each call before forwarding to publicApi; an
 * exported ApiDelegate wraps that proxy and is bound under the name.
 */
package se.tortevio.interfaces.rmi;

import java.beans.ConstructorProperties;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.interfaces.exception.NotAuthorizedException;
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
import se.tortevio.interfaces.public_5_0.PricerPublicApiConnector_5_0;
import se.tortevio.interfaces.public_5_0.PrintBatch_5_0;
import se.tortevio.interfaces.public_5_0.PropertyId_5_0;
import se.tortevio.interfaces.public_5_0.SubcellInfo_5_0;
import se.tortevio.interfaces.public_5_0.SystemVersion_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListTask_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightList_5_0;
import se.tortevio.interfaces.public_5_0.TransceiverInfo_5_0;
import se.tortevio.interfaces.public_5_0.UpdateStatus_5_0;
import se.tortevio.interfaces.public_5_0.VersionEntry_5_0;

public class PricerPublicApiConnectorImpl_5_0 extends UnicastRemoteObject implements PricerPublicApiConnector_5_0 {

    /**
     * Records failed binds and unbinds of per-client names.
     */
    private static final Logger log = LogManager.getLogger(PricerPublicApiConnectorImpl_5_0.class);

    /**
     * Registry in which every per-client ApiDelegate is bound under its random name and later
     * unbound.
     */
    private final Registry registry;
    /**
     * Single API instance behind every proxy, so all clients share it; only the per-call token
     * check differs between them.
     */
    private final PricerPublicAPI_5_0 publicApi;
    /**
     * Maps each challenge to its bound name; it is concurrent because RMI may run calls from
     * different clients on separate threads at once, and the unbind callback edits it too.
     */
    private Map<String, String> apiNames = new ConcurrentHashMap<>();

    /**
     * The implicit super() exports this connector, which is why RemoteException can be thrown.
     */
    public PricerPublicApiConnectorImpl_5_0(PricerPublicAPI_5_0 publicApi, Registry registry) throws RemoteException {
        this.publicApi = publicApi;
        this.registry = registry;
    }

    @Override
    public String getLoginChallenge(String username) throws RemoteException {
        // UserService is fetched from the application context on each call; the lambda passed with
        // the username takes a challenge and tears down the name mapped to it.
        return PricerApplicationContextHolder.getBean(UserService.class).getLoginChallenge(username, challenge -> {
            // The mapping is removed before unbinding, so from here on getApiName creates a fresh
            // name for this challenge rather than returning the one being unbound.
            String apiName = apiNames.remove(challenge);
            try {
                registry.unbind(apiName);
            } catch (RemoteException | NotBoundException e) {
                // A failed unbind, such as for a name never bound, is only logged at debug level
                // and does not stop the callback.
                log.debug("L52798 : Failed to unbind api: " + apiName);
            }
        });
    }

    @Override
    public String getApiName(String username, String token) throws RemoteException {
        // When UserService returns no challenge for these credentials, nothing is created or bound
        // and null is returned.
        String userChallenge = PricerApplicationContextHolder.getBean(UserService.class).getUserChallenge(username, token);
        if (userChallenge != null) {
            // A fresh name is drawn on every call, even when an existing mapping leaves it unused.
            String randomName = createRandomName();
            // putIfAbsent returns the existing name, so a proxy and delegate are created and bound only
            // when this challenge had no name mapped yet.
            String existingName = apiNames.putIfAbsent(userChallenge, randomName);
            if (existingName == null) {
                // The proxy implements only PricerPublicAPI_5_0 and routes every call, with its
                // Method and arguments, to a handler holding this client's username and token.
                PricerPublicAPI_5_0 api = (PricerPublicAPI_5_0) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[]{PricerPublicAPI_5_0.class},
                        new ApiInvocationHandler(username, token));
                // Constructing the delegate exports it as a remote object of its own; the registry
                // entry will point at it, not at the connector.
                ApiDelegate delegate = new ApiDelegate(api);
                try {
                    // The bind runs on a separate thread that this call joins, so the name is
                    // returned only after that thread ends. Runnable.run cannot throw checked
                    // exceptions, so a RemoteException there travels wrapped in a
                    // RuntimeException.
                    Thread thread = new Thread(() -> {
                        try {
                            try {
                                registry.bind(randomName, delegate);
                            } catch (AlreadyBoundException e1) {
                                // A name already taken in the registry is logged and turned into a
                                // RemoteException.
                                log.error("L52799 : Failed to bind api: " + randomName);
                                throw new RemoteException("Failed to bind API.");
                            }
                        } catch (RemoteException e1) {
                            throw new RuntimeException(e1);
                        }
                    });
                    thread.start();
                    // join waits for the bind thread with no timeout.
                    thread.join();
                } catch (RuntimeException e) {
                    // A RuntimeException whose cause is a RemoteException is rethrown as that
                    // RemoteException, matching the declared signature; any other RuntimeException
                    // passes through unchanged.
                    if (e.getCause() instanceof RemoteException) {
                        throw (RemoteException) e.getCause();
                    }
                    throw e;
                } catch (InterruptedException e) {
                    // An interrupt while waiting on join is logged at debug level, and the method
                    // goes on to its return.
                    log.debug("L44878 : Interrupted.");
                }
            }
            // Example: the first call for challenge C maps C to N1 and returns N1; a second call
            // for C draws N2, finds N1 already mapped, and returns N1 without binding again.
            return existingName == null ? randomName : existingName;
        }
        return null;
    }

    /**
     * Builds the registry name from 16 SecureRandom bytes; 128 bits at 6 bits per Base64
     * character, rounded up, gives 22 characters.
     */
    private String createRandomName() {
        Random random = new SecureRandom();
        byte[] bs = new byte[16];
        random.nextBytes(bs);
        // The URL-safe alphabet without padding uses only letters, digits, '-' and '_'.
        return Base64.encodeBase64URLSafeString(bs).trim();
    }

    /**
     * Holds one client's credentials for the life of its proxy; the token is rechecked on every
     * call rather than only once in getApiName.
     */
    private class ApiInvocationHandler implements InvocationHandler {
        private String username;
        private String token;

        /**
         * Names the constructor parameters for java.beans tooling; it has no effect on how the
         * handler runs.
         */
        @ConstructorProperties({"username", "token"})
        public ApiInvocationHandler(String username, String token) {
            this.username = username;
            this.token = token;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Once a token stops passing testUserToken, every further call through this proxy
            // fails with NotAuthorizedException, even though the name was already handed out.
            if (!PricerApplicationContextHolder.getBean(UserService.class).testUserToken(username, token)) {
                throw new NotAuthorizedException();
            }
            // Method.invoke wraps anything thrown by publicApi in InvocationTargetException, so the
            // original exception is unwrapped and rethrown to the caller.
            try {
                // The method is declared by PricerPublicAPI_5_0, which publicApi implements, so
                // invoking it reflectively on publicApi with the same arguments reaches the shared
                // implementation.
                return method.invoke(publicApi, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * Exported remote object that is bound in the registry; each method passes its arguments
     * unchanged to api, the token-checking proxy, and returns its result. Being static, it holds
     * no reference to the connector.
     */
    private static class ApiDelegate extends UnicastRemoteObject implements PricerPublicAPI_5_0 {

        /**
         * The proxy built in getApiName, never publicApi itself, so no call bypasses
         * ApiInvocationHandler.
         */
        private PricerPublicAPI_5_0 api;

        /**
         * The implicit super() exports the delegate at construction, before registry.bind receives
         * it.
         */
        ApiDelegate(PricerPublicAPI_5_0 api) throws RemoteException {
            this.api = api;
        }

        @Override
        public SystemVersion_5_0 getSystemVersion() throws RemoteException {
            // Version queries also pass the token check; no method here is exempt.
            return api.getSystemVersion();
        }

        @Override
        public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException {
            return api.getServerJarVersions();
        }

        @Override
        public String postImage(String label, byte type, byte[] name, int content, Long x) throws RemoteException {
            // Like every method below, this forwards through the proxy, so the token check in
            // invoke runs first.
            return api.postImage(label, type, name, content, x);
        }

        @Override
        public List<ESL_5_0> getLinkedESLs(String s) throws RemoteException {
            return api.getLinkedESLs(s);
        }

        @Override
        public Boolean isAlive(int sec) throws RemoteException {
            // The int argument goes through untouched; its meaning rests with publicApi.
            return api.isAlive(sec);
        }

        @Override
        public LinkStatus_5_0 link(String eslId, String s1, LinkInformation_5_0 linkInformation_5_0) throws RemoteException {
            return api.link(eslId, s1, linkInformation_5_0);
        }

        @Override
        public LinkStatus_5_0 unlink(String eslId, String s1, Integer i) throws RemoteException {
            return api.unlink(eslId, s1, i);
        }

        @Override
        public LinkStatus_5_0 unlinkItem(String item, String esl) throws RemoteException {
            return api.unlinkItem(item, esl);
        }

        @Override
        public LinkStatus_5_0 getLinkStatus(LinkStatus_5_0 linkStatus_5_0) throws RemoteException {
            return api.getLinkStatus(linkStatus_5_0);
        }

        @Override
        public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException {
            return api.getAllBasestations();
        }

        @Override
        public List<TransceiverInfo_5_0> getTransceivers(String s) throws RemoteException {
            return api.getTransceivers(s);
        }

        @Override
        public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException {
            return api.getAllSubcells();
        }

        @Override
        public Integer getNoOfESLs(int id) throws RemoteException {
            return api.getNoOfESLs(id);
        }

        @Override
        public List<String> getESLs(Limit_5_0 limit_5_0, int id) throws RemoteException {
            // The Limit and int arguments are forwarded as received; any paging they describe is
            // applied by publicApi.
            return api.getESLs(limit_5_0, id);
        }

        @Override
        public ESL_5_0 getESL(String s) throws RemoteException {
            return api.getESL(s);
        }

        @Override
        public Integer getTotalNumberOfItems() throws RemoteException {
            return api.getTotalNumberOfItems();
        }

        /**
         * Calls that change state, such as saving a print batch, pass the same token check as
         * reads.
         */
        @Override
        public Integer savePrintBatch(PrintBatch_5_0 printBatch_5_0) throws RemoteException {
            return api.savePrintBatch(printBatch_5_0);
        }

        @Override
        public String deletePrintBatch(int i) throws RemoteException {
            return api.deletePrintBatch(i);
        }

        @Override
        public String printByBatchId(int i, String s, String s1) throws RemoteException {
            return api.printByBatchId(i, s, s1);
        }

        @Override
        public String print(PrintBatch_5_0 printBatch_5_0, String s, String s1) throws RemoteException {
            return api.print(printBatch_5_0, s, s1);
        }

        @Override
        public PrintBatch_5_0 getPrintBatch(int i) throws RemoteException {
            return api.getPrintBatch(i);
        }

        @Override
        public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException {
            return api.getAllPrintBatches();
        }

        @Override
        public List<String> getAllPrinters() throws RemoteException {
            return api.getAllPrinters();
        }

        @Override
        public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException {
            return api.getGlobalParameters();
        }

        @Override
        public String setGlobalParameters(List<GlobalParameter_5_0> globalParameter_5_0s) throws RemoteException {
            return api.setGlobalParameters(globalParameter_5_0s);
        }

        @Override
        public String setGlobalParameter(GlobalParameter_5_0 globalParameter_5_0) throws RemoteException {
            return api.setGlobalParameter(globalParameter_5_0);
        }

        @Override
        public UpdateStatus_5_0 getLastUpdateStatusByFileName(String s) throws RemoteException {
            return api.getLastUpdateStatusByFileName(s);
        }

        @Override
        public UpdateStatus_5_0 getUpdateStatus(int i) throws RemoteException {
            return api.getUpdateStatus(i);
        }

        @Override
        public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException {
            return api.getLastUpdateStatus();
        }

        @Override
        public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException {
            return api.getBasicServerStatus();
        }

        @Override
        public List<String> getReportNames(boolean b) throws RemoteException {
            return api.getReportNames(b);
        }

        @Override
        public String generateReportUsingDefaultLocale(String s) throws RemoteException {
            return api.generateReportUsingDefaultLocale(s);
        }

        /**
         * Deletion is forwarded like any other call; the delegate adds no checks beyond the
         * proxy's.
         */
        @Override
        public String deleteItem(String s) throws RemoteException {
            return api.deleteItem(s);
        }

        @Override
        public Item_5_0 getItem(String s) throws RemoteException {
            return api.getItem(s);
        }

        @Override
        public List<Item_5_0> getItems(List<String> list) throws RemoteException {
            return api.getItems(list);
        }

        @Override
        public List<Item_5_0> getItemRange(Limit_5_0 limit_5_0) throws RemoteException {
            return api.getItemRange(limit_5_0);
        }

        @Override
        public List<ItemESLLink_5_0> getAllLinks(Limit_5_0 limit_5_0) throws RemoteException {
            return api.getAllLinks(limit_5_0);
        }

        @Override
        public List<ItemESLLinkList_5_0> getItemLinks(List<String> list) throws RemoteException {
            return api.getItemLinks(list);
        }

        /**
         * Runs against the shared publicApi, the same instance that every client's proxy forwards
         * to.
         */
        @Override
        public String forceUpdateAll() throws RemoteException {
            return api.forceUpdateAll();
        }

        @Override
        public String forceUpdate(Collection<String> collection) throws RemoteException {
            // The collection reference is handed on as received; the delegate neither filters nor
            // reorders it.
            return api.forceUpdate(collection);
        }

        @Override
        public String refreshAllLabels() throws RemoteException {
            return api.refreshAllLabels();
        }

        @Override
        public String refreshLabels(Collection<String> collection) throws RemoteException {
            return api.refreshLabels(collection);
        }

        @Override
        public String refreshLinkedLabels(Collection<String> collection) throws RemoteException {
            return api.refreshLinkedLabels(collection);
        }

        @Override
        public String updateItems(List<Item_5_0> list) throws RemoteException {
            return api.updateItems(list);
        }

        @Override
        public String updateEslProperties(List<ESL_5_0> list) throws RemoteException {
            return api.updateEslProperties(list);
        }

        @Override
        public String updateLinkProperties(List<ESL_5_0> list) throws RemoteException {
            return api.updateLinkProperties(list);
        }

        @Override
        public List<ESLModel_5_0> getEslModels() throws RemoteException {
            return api.getEslModels();
        }

        @Override
        public List<Poster_5_0> getAllPosters() throws RemoteException {
            return api.getAllPosters();
        }

        @Override
        public Poster_5_0 getPoster(String i) throws RemoteException {
            return api.getPoster(i);
        }

        @Override
        public List<PosterItem_5_0> getPosterItems(String i) throws RemoteException {
            return api.getPosterItems(i);
        }

        @Override
        public String setPosterItems(String id, List<PosterItem_5_0> ownList) throws RemoteException {
            return api.setPosterItems(id, ownList);
        }

        @Override
        public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(String s) throws RemoteException {
            return api.getPosterTemplateConfiguration(s);
        }

        @Override
        public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException {
            return api.getPrcConfigurations();
        }

        @Override
        public String generatePrc(PrcConfiguration_5_0 prcConfiguration_5_0) throws RemoteException {
            return api.generatePrc(prcConfiguration_5_0);
        }

        @Override
        public String getPrcStatus(String s) throws RemoteException {
            return api.getPrcStatus(s);
        }

        @Override
        public byte[] getPrcFile(String s) throws RemoteException {
            // Byte arrays are returned as given by publicApi; RMI serializes them for the caller.
            return api.getPrcFile(s);
        }

        @Override
        public Boolean createPfiBackup(boolean includeImages, boolean includeLogs) throws RemoteException {
            return api.createPfiBackup(includeImages, includeLogs);
        }

        @Override
        public String getPfiBackupStatus() throws RemoteException {
            return api.getPfiBackupStatus();
        }

        @Override
        public byte[] getPfiBackup() throws RemoteException {
            return api.getPfiBackup();
        }

        @Override
        public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException {
            return api.getAllEslPropertyIds();
        }

        @Override
        public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException {
            return api.getAllLinkPropertyIds();
        }

        @Override
        public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException {
            return api.getAllItemPropertyIds();
        }

        @Override
        public List<PickList_5_0> getPickLists(Page_5_0 page_5_0, int i) throws RemoteException {
            return api.getPickLists(page_5_0, i);
        }

        @Override
        public PickList_5_0 getPickList(String s) throws RemoteException {
            return api.getPickList(s);
        }

        @Override
        public PickList_5_0 createPickList(String s, Date date, String s1, List<PickListItem_5_0> list) throws RemoteException {
            // The Date and list arguments arrive as RMI-deserialized copies and are passed on as
            // received.
            return api.createPickList(s, date, s1, list);
        }

        @Override
        public String removePickList(long l) throws RemoteException {
            return api.removePickList(l);
        }

        @Override
        public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page_5_0, int i) throws RemoteException {
            return api.getTaskToLightLists(page_5_0, i);
        }

        @Override
        public TaskToLightList_5_0 getTaskToLightList(long i) throws RemoteException {
            return api.getTaskToLightList(i);
        }

        @Override
        public TaskToLightList_5_0 createTaskToLightList(String s, String s1, List<String> list, List<TaskToLightListTask_5_0> list1) throws RemoteException {
            return api.createTaskToLightList(s, s1, list, list1);
        }

        @Override
        public String removeTaskToLightList(long l) throws RemoteException {
            return api.removeTaskToLightList(l);
        }

        @Override
        public String flashLedOn(String s, int i, boolean b, boolean b1) throws RemoteException {
            return api.flashLedOn(s, i, b, b1);
        }

        @Override
        public String flashLedOff(String s, boolean b) throws RemoteException {
            return api.flashLedOff(s, b);
        }

        @Override
        public String getLastError() throws RemoteException {
            // Answered by the shared publicApi behind the proxy, after the same token check as
            // every other method.
            return api.getLastError();
        }
    }
}
