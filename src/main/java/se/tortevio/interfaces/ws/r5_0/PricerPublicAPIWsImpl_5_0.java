/*
 * Exposes a set of SOAP operations that check the caller's HTTP headers for a user name and an
 * authentication token. When that check passes, each operation forwards its call unchanged to a
 * wrapped PricerPublicAPI_5_0 implementation. Two login operations talk directly to a UserService
 * looked up from the application context, and verifyLogin reuses one of them to validate the other
 * requests. All operations share the request context and the error handler. A failed check records
 * an error code through the handler and makes the operation return null. getLastError is the one
 * forwarding method that skips the check.
 */
package se.tortevio.interfaces.ws.r5_0;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.interfaces.common.ApiErrorCodes;
import se.tortevio.interfaces.common.ApiErrorHandler;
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

@WebService(
        serviceName = "PricerPublicAPI_5_0",
        name = "PricerPublicAPI_5_0",
        targetNamespace = "http://public_5_0.interface.tortevio.se/"
)
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class PricerPublicAPIWsImpl_5_0 implements PricerPublicAPIWs_5_0 {

    /**
     * Shared by all instances; in this class only the two login operations write to it, and only
     * when they catch an exception.
     */
    private static final Logger log = LogManager.getLogger(PricerPublicAPIWsImpl_5_0.class);

    /**
     * verifyLogin looks up exactly these keys in the HTTP request header map and takes the first
     * value of each.
     */
    public static final String AUTHENTICATION_TOKEN_HEADER = "authentication-token";
    public static final String USERNAME_HEADER = "username";

    /**
     * Target of every delegating operation; this class assigns it only in the two-argument
     * constructor.
     */
    private PricerPublicAPI_5_0 api;

    /**
     * Injected by the JAX-WS runtime; verifyLogin reads the current request's HTTP headers from
     * its message context, so it only has meaning while a web method call is being served.
     */
    @Resource
    private WebServiceContext context;

    /**
     * Receives the codes set on failure: INTERNAL_SERVER_ERROR in the login operations and
     * AUTHENTICATION_FAILED in verifyLogin. The two-argument constructor sets it directly when no
     * container injection happens.
     */
    @Resource
    private ApiErrorHandler apiErrorHandler;

    public PricerPublicAPIWsImpl_5_0() {
    }

    /**
     * Wires the delegate and the error handler explicitly, but context is still left to injection,
     * so verifyLogin relies on a runtime-provided WebServiceContext even on instances built this
     * way.
     */
    public PricerPublicAPIWsImpl_5_0(PricerPublicAPI_5_0 api, ApiErrorHandler apiErrorHandler) {
        this.api = api;
        this.apiErrorHandler = apiErrorHandler;
    }

    @Override
    @WebMethod()
    @WebResult(name = "return")
    public String getLoginChallenge(@WebParam(name = "user") String user) throws RemoteException {
        // Runs without verifyLogin, so it answers callers that send no authentication headers.
        try {
            // The UserService bean is fetched from the static context holder on every call rather
            // than injected; the second argument is a consumer that ignores whatever it is given.
            return PricerApplicationContextHolder.getBean(UserService.class).getLoginChallenge(user, t -> {});
        } catch (Exception e) {
            // Any exception, including one from the bean lookup, is logged with its stack trace,
            // recorded as INTERNAL_SERVER_ERROR and turned into a null result instead of a SOAP
            // fault.
            log.error("L44816 : Failed to get login challenge.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    @WebMethod()
    @WebResult(name = "return")
    public Boolean testLoginToken(
            @WebParam(name = "user") String user,
            @WebParam(name = "authenticationToken") String authenticationToken) {
        // Also reachable without the header check; here user and token arrive as SOAP parameters,
        // whereas verifyLogin feeds in values taken from HTTP headers.
        try {
            return PricerApplicationContextHolder.getBean(UserService.class).testUserToken(user, authenticationToken);
        } catch (Exception e) {
            // Same failure handling as getLoginChallenge: log, record INTERNAL_SERVER_ERROR, and
            // return null instead of true or false.
            log.error("L44817 : Failed to test login challenge.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    // Checks the username and token sent as HTTP request headers.
    private boolean verifyLogin() {
        // The JAX-WS message context exposes request headers as a map from header name to a list
        // of values; the raw casts take that shape without generics.
        Map headers = (Map) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);

            // Only the first value of each header counts, so a request that sends username twice,
            // first u1 and then u2, is checked as u1.
            List usernames = (List) headers.get(PricerPublicAPIWsImpl_5_0.USERNAME_HEADER);
            List tokens = (List) headers.get(PricerPublicAPIWsImpl_5_0.AUTHENTICATION_TOKEN_HEADER);

            // Defaults used when a header is absent, so testLoginToken is still called and decides
            // the outcome for a request that carries no credentials.
            String username = "";
            String token = "";

            if (usernames != null) {
                username = usernames.get(0).toString();
            }
            if (tokens != null) {
                token = tokens.get(0).toString();
            }

            // Goes through the public testLoginToken rather than UserService directly, so a lookup
            // or service exception is handled the same way there: logged and recorded as
            // INTERNAL_SERVER_ERROR.
            boolean loggedIn = testLoginToken(username, token);

            // Set after the token test, so for a rejected token this is the last code this request
            // records.
            if (!loggedIn) {
                apiErrorHandler.setLastError(ApiErrorCodes.AUTHENTICATION_FAILED);
            }

            // Each guarded operation below returns api's result only when this is true; otherwise
            // it returns null without calling api.
            return loggedIn;
    }

    @Override
    @WebMethod(operationName = "getSystemVersion")
    @WebResult(name = "return")
    public SystemVersion_5_0 getSystemVersion() throws RemoteException {
        // A null caused by a failed check looks the same as a null returned by api, so a caller
        // can't tell from the return value alone which one produced it.
        if (verifyLogin()) {
            return api.getSystemVersion();
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getServerJarVersions")
    @WebResult(name = "return")
    public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException {
        // Same guard-then-delegate shape as the operations that follow: one header check per call,
        // then a direct call to api with the arguments unchanged.
        if (verifyLogin()) {
            return api.getServerJarVersions();
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "postImage")
    @WebResult(name = "return")
    public String postImage(@WebParam(name = "itemId") String itemId,
            @WebParam(name = "page") byte page,
            @WebParam(name = "image") byte[] image,
            @WebParam(name = "resize") int resize,
            @WebParam(name = "updateTime") Long updateTime) throws RemoteException {
        // page is a single signed byte and resize a primitive int, while updateTime is a boxed
        // Long, so only updateTime can arrive as null; it is passed through as is.
        if (verifyLogin()) {
            return api.postImage(itemId, page, image, resize, updateTime);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getLinkedESLs")
    @WebResult(name = "return")
    public List<ESL_5_0> getLinkedESLs(@WebParam(name = "itemId") String itemId) throws RemoteException {
        if (verifyLogin()) {
            // itemId passes through without validation; any checking of an empty or unknown id
            // happens in api.
            return api.getLinkedESLs(itemId);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "isAlive")
    @WebResult(name = "return")
    public Boolean isAlive(@WebParam(name = "level") int level) throws RemoteException {
        // level is primitive, so under JAXB binding an omitted level element arrives as 0.
        if (verifyLogin()) {
            return api.isAlive(level);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "link")
    @WebResult(name = "return")
    public LinkStatus_5_0 link(@WebParam(name = "itemId") String itemId,
            @WebParam(name = "barcode") String barcode,
            @WebParam(name = "linkInfo") LinkInformation_5_0 linkInfo) throws RemoteException {
        // All three arguments, including the structured linkInfo, are forwarded unchanged, and the
        // LinkStatus_5_0 that api builds is returned as is.
        if (verifyLogin()) {
            return api.link(itemId, barcode, linkInfo);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "unlink")
    @WebResult(name = "return")
    public LinkStatus_5_0 unlink(@WebParam(name = "barcode") String barcode,
            @WebParam(name = "homeSubcellId") String homeSubcellId,
            @WebParam(name = "linkOrder") Integer linkOrder) throws RemoteException {
        // linkOrder is a boxed Integer and may be null, unlike the primitive ints of other
        // operations; it is forwarded as received.
        if (verifyLogin()) {
            return api.unlink(barcode, homeSubcellId, linkOrder);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getLinkStatus")
    @WebResult(name = "return")
    public LinkStatus_5_0 getLinkStatus(@WebParam(name = "linkStatus") LinkStatus_5_0 linkStatus) throws RemoteException {
        // Request and response share the LinkStatus_5_0 type; the argument object is handed to api
        // unchanged.
        if (verifyLogin()) {
            return api.getLinkStatus(linkStatus);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "unlinkItem")
    @WebResult(name = "return")
    public LinkStatus_5_0 unlinkItem(@WebParam(name = "itemId") String itemId,
            @WebParam(name = "homeSubcellId") String homeSubcellId) throws RemoteException {
        // Forwards the item id together with homeSubcellId, and api decides how they select the
        // links.
        if (verifyLogin()) {
            return api.unlinkItem(itemId, homeSubcellId);
        }
        return null;
    }

    @Override
    @WebMethod()
    @WebResult(name = "return")
    public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException {
        // No operationName is given here, so the SOAP operation takes the Java method name.
        if (verifyLogin()) {
            return api.getAllBasestations();
        }
        return null;
    }

    @Override
    @WebMethod()
    @WebResult(name = "return")
    public List<TransceiverInfo_5_0> getTransceivers(@WebParam(name = "name") String name) throws RemoteException {
        // name is the only argument and reaches api unchanged.
        if (verifyLogin()) {
            return api.getTransceivers(name);
        }
        return null;
    }

    @Override
    @WebMethod()
    @WebResult(name = "return")
    public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException {
        if (verifyLogin()) {
            return api.getAllSubcells();
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getNoOfESLs")
    @WebResult(name = "return")
    public Integer getNoOfESLs(@WebParam(name = "subset") int subset) throws RemoteException {
        // subset is a primitive int; as with level, an absent element binds to 0.
        if (verifyLogin()) {
            return api.getNoOfESLs(subset);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getESLs")
    @WebResult(name = "return")
    public List<String> getESLs(@WebParam(name = "limit") Limit_5_0 limit, @WebParam(name = "subset") int subset) throws RemoteException {
        // limit is passed as the client sent it, which may be null if the element is omitted; any
        // paging it implies is applied in api.
        if (verifyLogin()) {
            return api.getESLs(limit, subset);
        }
        return null;
    }

    @Override
    @WebMethod()
    @WebResult(name = "return")
    public ESL_5_0 getESL(@WebParam(name = "barcode") String barcode) throws RemoteException {
        // barcode is forwarded unchanged; a lookup miss is reported however api reports it.
        if (verifyLogin()) {
            return api.getESL(barcode);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getTotalNumberOfItems")
    @WebResult(name = "return")
    public Integer getTotalNumberOfItems() throws RemoteException {
        // The boxed Integer lets this return null on a failed check instead of a count of 0.
        if (verifyLogin()) {
            return api.getTotalNumberOfItems();
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getGlobalParameters")
    @WebResult(name = "return")
    public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException {
        if (verifyLogin()) {
            return api.getGlobalParameters();
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "setGlobalParameters")
    public String setGlobalParameters(@WebParam(name = "globalParameters") List<GlobalParameter_5_0> globalParameters) throws RemoteException {
        // The whole list arrives as one SOAP parameter and is forwarded in a single call;
        // setGlobalParameter below does the same for one entry.
        if (verifyLogin()) {
            return api.setGlobalParameters(globalParameters);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "setGlobalParameter")
    public String setGlobalParameter(@WebParam(name = "globalParameter") GlobalParameter_5_0 globalParameter) throws RemoteException {
        if (verifyLogin()) {
            return api.setGlobalParameter(globalParameter);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getLastUpdateStatusByFileName")
    @WebResult(name = "return")
    public UpdateStatus_5_0 getLastUpdateStatusByFileName(@WebParam(name = "dataFileName") String dataFileName) throws RemoteException {
        if (verifyLogin()) {
            return api.getLastUpdateStatusByFileName(dataFileName);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getUpdateStatus")
    @WebResult(name = "return")
    public UpdateStatus_5_0 getUpdateStatus(@WebParam(name = "fileId") int fileId) throws RemoteException {
        // fileId is primitive, so an absent element binds to 0.
        if (verifyLogin()) {
            return api.getUpdateStatus(fileId);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getLastUpdateStatus")
    @WebResult(name = "return")
    public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException {
        if (verifyLogin()) {
            return api.getLastUpdateStatus();
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getBasicServerStatus")
    @WebResult(name = "return")
    public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException {
        if (verifyLogin()) {
            return api.getBasicServerStatus();
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getReportNames")
    @WebResult(name = "return")
    public List<String> getReportNames(@WebParam(name = "all") boolean all) throws RemoteException {
        // all is a primitive boolean, so an omitted element binds to false.
        if (verifyLogin()) {
            return api.getReportNames(all);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "generateReportUsingDefaultLocale")
    @WebResult(name = "return")
    public String generateReportUsingDefaultLocale(@WebParam(name = "name") String name) throws RemoteException {
        if (verifyLogin()) {
            return api.generateReportUsingDefaultLocale(name);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "deleteItem")
    @WebResult(name = "return")
    public String deleteItem(@WebParam(name = "itemId") String itemId) throws RemoteException {
        // A deleting operation behind the same single header check as the reading ones; this class
        // makes no further per-operation permission test.
        if (verifyLogin()) {
            return api.deleteItem(itemId);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getItem")
    @WebResult(name = "return")
    public Item_5_0 getItem(@WebParam(name = "itemId") String itemId) throws RemoteException {
        if (verifyLogin()) {
            return api.getItem(itemId);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getItems")
    @WebResult(name = "return")
    public List<Item_5_0> getItems(@WebParam(name = "itemIds") List<String> itemIds) throws RemoteException {
        // itemIds is forwarded as received, so a null or empty list goes to api unchanged.
        if (verifyLogin()) {
            return api.getItems(itemIds);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getAllLinks")
    @WebResult(name = "return")
    public List<ItemESLLink_5_0> getAllLinks(@WebParam(name = "limit") Limit_5_0 limit) throws RemoteException {
        if (verifyLogin()) {
            return api.getAllLinks(limit);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getItemLinks")
    @WebResult(name = "return")
    public List<ItemESLLinkList_5_0> getItemLinks(@WebParam(name = "itemIds") List<String> itemIds) throws RemoteException {
        if (verifyLogin()) {
            return api.getItemLinks(itemIds);
        }
        return null;
    }

    @Override
    @WebMethod(operationName = "getItemRange")
    @WebResult(name = "return")
    public List<Item_5_0> getItemRange(@WebParam(name = "limit") Limit_5_0 limit) throws RemoteException {
        // Uses the same Limit_5_0 argument type as getAllLinks and getESLs.
        if (verifyLogin()) {
            return api.getItemRange(limit);
        }
        return null;
    }
    
    @Override
	@WebMethod(operationName = "forceUpdateAll")
	public String forceUpdateAll() throws RemoteException {
		// Operations with no parameters and no @WebResult, like this one, still pass through
		// verifyLogin first.
		if (verifyLogin()) {
			return api.forceUpdateAll();
		}
		return null;
	}
	
	@Override
	@WebMethod(operationName = "forceUpdate")
	public String forceUpdate(@WebParam(name = "barcodes") Collection<String> barcodes) throws RemoteException {
		if (verifyLogin()) {
			// barcodes is declared as a Collection, which JAXB binds as a repeated element; it is
			// forwarded unchanged.
			return api.forceUpdate(barcodes);
		}
		return null;
	}

    @Override
    @WebMethod(operationName = "updateItems")
    @WebResult(name = "return")
    public String updateItems(@WebParam(name = "items") List<Item_5_0> items) throws RemoteException {
        if (verifyLogin()) {
            return api.updateItems(items);
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public String updateEslProperties(@WebParam(name = "esls") List<ESL_5_0> esls) throws RemoteException {
        // updateEslProperties and updateLinkProperties take the same List<ESL_5_0> shape; which
        // properties each one applies is decided by api.
        if (verifyLogin()) {
            return api.updateEslProperties(esls);
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public String updateLinkProperties(@WebParam(name = "esls") List<ESL_5_0> esls) throws RemoteException {
        if (verifyLogin()) {
            return api.updateLinkProperties(esls);
        }
        return null;
    }

    @Override
    @WebMethod()
    @WebResult(name = "return")
    public List<ESLModel_5_0> getEslModels() throws RemoteException {
        if (verifyLogin()) {
            return api.getEslModels();
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<Poster_5_0> getAllPosters() throws RemoteException {
        if (verifyLogin()) {
            return api.getAllPosters();
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public Poster_5_0 getPoster(@WebParam(name = "posterId") String posterId) throws RemoteException {
        if (verifyLogin()) {
            return api.getPoster(posterId);
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PosterItem_5_0> getPosterItems(@WebParam(name = "posterId") String posterId) throws RemoteException {
        if (verifyLogin()) {
            return api.getPosterItems(posterId);
        }
        return null;
    }

    @Override
    @WebMethod
    public String setPosterItems(@WebParam(name = "posterId") String posterId, @WebParam(name = "items") List<PosterItem_5_0> items) throws RemoteException {
        if (verifyLogin()) {
            // The poster id and the full item list go to api in one call.
            return api.setPosterItems(posterId, items);
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(@WebParam(name = "templateName") String templateName) throws RemoteException {
        if (verifyLogin()) {
            return api.getPosterTemplateConfiguration(templateName);
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException {
        if (verifyLogin()) {
            return api.getPrcConfigurations();
        }
        return null;
    }
    
    
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String generatePrc(@WebParam(name = "configuration") PrcConfiguration_5_0 configuration) throws RemoteException {
        // The configuration object is forwarded unchanged.
        if (verifyLogin()) {
            return api.generatePrc(configuration);
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public String getPrcStatus(@WebParam(name = "name") String name) throws RemoteException {
        if (verifyLogin()) {
            return api.getPrcStatus(name);
        }
        return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public byte[] getPrcFile(@WebParam(name = "name") String name) throws RemoteException {
        // The file contents travel as a byte array, which JAXB carries as base64 in the SOAP body.
        if (verifyLogin()) {
            return api.getPrcFile(name);
        }
        return null;
    }

    @Override
    @WebMethod
    public Integer savePrintBatch(@WebParam(name = "batch") PrintBatch_5_0 batch) throws RemoteException {
        // Returns api's boxed Integer, or null when the header check fails.
        if (verifyLogin()) {
            return api.savePrintBatch(batch);
        }
        return null;
    }
    
    @Override
    @WebMethod
    public String deletePrintBatch(@WebParam(name = "batchId") int batchId) throws RemoteException {
        if (verifyLogin()) {
            return api.deletePrintBatch(batchId);
        }
        return null;
    }

    @Override
    @WebMethod
    public String printByBatchId(@WebParam(name = "batchId") int batchId, @WebParam(name = "printerName") String printerName, @WebParam(name = "hostname") String hostname) throws RemoteException {
        // batchId is primitive and is forwarded with the printer and host names unchanged.
        if (verifyLogin()) {
            return api.printByBatchId(batchId, printerName, hostname);
        }
        return null;
    }

    @Override
    @WebMethod
    public String print(@WebParam(name = "batch") PrintBatch_5_0 batch, @WebParam(name = "printerName") String printerName, @WebParam(name = "hostname") String hostname) throws RemoteException {
        if (verifyLogin()) {
            // The inline batch, printer name and host name are forwarded unchanged.
            return api.print(batch, printerName, hostname);
        }
        return null;
    }
    
    @Override
    @WebMethod
    @WebResult(name = "return")
    public PrintBatch_5_0 getPrintBatch(@WebParam(name = "batchId") int batchId) throws RemoteException {
    	if (verifyLogin()) {
    		return api.getPrintBatch(batchId);
    	}
    	return null;
    }
    
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException {
    	if (verifyLogin()) {
    		return api.getAllPrintBatches();
    	}
    	return null;
    }

    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<String> getAllPrinters() throws RemoteException {
    	if (verifyLogin()) {
    		return api.getAllPrinters();
    	}
    	return null;
    }

    @Override
	@WebMethod
	@WebResult(name="return")
	public Boolean createPfiBackup(@WebParam(name = "includeItems")boolean includeItems, @WebParam(name = "includeLinks")boolean includeLinks) throws RemoteException {
		if (verifyLogin() ) {
			// Both flags are primitive booleans, so an omitted element binds to false.
			return api.createPfiBackup(includeItems, includeLinks);
		}
		return null;
	}
    
    @Override
	@WebMethod
	@WebResult(name="return")
	public String getPfiBackupStatus() throws RemoteException {
		if (verifyLogin() ) {
			return api.getPfiBackupStatus();
		}
		return null;
	}
    @Override
    @WebMethod()
    public String refreshAllLabels() throws RemoteException {
        if (verifyLogin()) {
            return api.refreshAllLabels();
        }
        return null;
    }

    @Override
    @WebMethod()
    public String refreshLabels(@WebParam(name = "barcodes") Collection<String> barcodes) throws RemoteException {
        if (verifyLogin()) {
            // Takes a barcode collection like forceUpdate, while refreshLinkedLabels below takes
            // item ids; both are forwarded unchanged.
            return api.refreshLabels(barcodes);
        }
        return null;
    }

    @Override
    @WebMethod()
    public String refreshLinkedLabels(@WebParam(name = "itemIds") Collection<String> itemIds) throws RemoteException {
        if (verifyLogin()) {
            return api.refreshLinkedLabels(itemIds);
        }
        return null;
    }

    @Override
    @WebMethod
	public byte[] getPfiBackup() throws RemoteException {
		if (verifyLogin() ) {
			// Like getPrcFile, the byte array result is carried as base64.
			return api.getPfiBackup();
		}
		return null;
	}

	@Override
	@WebMethod
	@WebResult(name="return")
	public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException {
		if (verifyLogin() ) {
			return api.getAllEslPropertyIds();
		}
		return null;
	}
	
	@Override
	@WebMethod
	@WebResult(name="return")
	public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException {
		if (verifyLogin() ) {
			return api.getAllLinkPropertyIds();
		}
		return null;
	}
	
	@Override
	@WebMethod
	@WebResult(name="return")
	public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException {
		if (verifyLogin() ) {
			return api.getAllItemPropertyIds();
		}
		return null;
	}

    @Override
    public List<PickList_5_0> getPickLists(Page_5_0 page, int pageSize) throws RemoteException {
        // From here on the methods carry no @WebMethod or @WebParam. JAX-WS still exposes the
        // public methods of a @WebService class, and their parameters get default element names
        // such as arg0 and arg1.
        if (verifyLogin() ) {
            return api.getPickLists(page, pageSize);
        }
        return null;
    }

    @Override
    public PickList_5_0 getPickList(String id) throws RemoteException {
        if (verifyLogin() ) {
            // The id is a String here, while removePickList takes a primitive long; each is
            // forwarded in its own type.
            return api.getPickList(id);
        }
        return null;
    }

    @Override
    public PickList_5_0 createPickList(String pickListId, Date createTime, String marketPlace, List<PickListItem_5_0> itemlist) throws RemoteException {
        if (verifyLogin() ) {
            // createTime is a java.util.Date, which JAXB binds as an xs:dateTime value; all four
            // arguments are forwarded unchanged.
            return api.createPickList(pickListId, createTime, marketPlace, itemlist);
        }
        return null;
    }

    @Override
    public String removePickList(long id) throws RemoteException {
        if (verifyLogin() ) {
            return api.removePickList(id);
        }
        return null;
    }
    
    @Override
	public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page, int pageSize) throws RemoteException {
		if (verifyLogin() ) {
			// Paging arguments have the same shape as getPickLists: a Page_5_0 plus a primitive
			// int size.
			return api.getTaskToLightLists(page, pageSize);
		}
		return null;
	}

    @Override
	public TaskToLightList_5_0 getTaskToLightList(long id) throws RemoteException {
		if (verifyLogin() ) {
			return api.getTaskToLightList(id);
		}
		return null;
	}

    @Override
	public TaskToLightList_5_0 createTaskToLightList(String id, String reference, List<String> barcodes, List<TaskToLightListTask_5_0> tasks) throws RemoteException {
		if (verifyLogin() ) {
			// The barcode list and the task list are forwarded together in one call.
			return api.createTaskToLightList(id, reference, barcodes, tasks);
		}
		return null;
	}

    @Override
	public String removeTaskToLightList(long id) throws RemoteException {
		if (verifyLogin() ) {
			return api.removeTaskToLightList(id);
		}
		return null;
	}
    
    @Override
	public String flashLedOn(String barcode, int intensity, boolean flashing, boolean repeat) throws RemoteException {
		if (verifyLogin() ) {
			// intensity and both flags are forwarded as received; any range check belongs to api.
			return api.flashLedOn(barcode, intensity, flashing, repeat);
		}
		return null;
	}

    @Override
	public String flashLedOff(String barcode, boolean sendToEsl) throws RemoteException {
		if (verifyLogin() ) {
			// sendToEsl is forwarded unchanged along with the barcode.
			return api.flashLedOff(barcode, sendToEsl);
		}
		return null;
	}
    
    @Override
    public String getLastError() throws RemoteException {
		// The only delegating method without verifyLogin, so it answers whether or not the request
		// carries valid headers; it reads the error from api, not from apiErrorHandler.
		return api.getLastError();
	}
}
