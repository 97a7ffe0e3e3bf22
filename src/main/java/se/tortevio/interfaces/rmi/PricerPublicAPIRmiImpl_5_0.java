/*
 * Exposes the 5.0 public API as a remote RMI object. Each remote method converts its 5.0 transfer
 * objects into internal domain types, hands them to one of the injected services, and converts the
 * result back. Most methods report a failure by returning null and storing an error code in the
 * shared ApiErrorHandler; a client reads and clears that code with getLastError after it sees a
 * null. Conversions either use commons-beanutils copyProperties, with a ConvertUtilsBean built per
 * call for the custom types involved, or hand-written loops for nested lists and maps. Some
 * validation paths throw RemoteException instead, and most of those are then caught and reported
 * as INTERNAL_SERVER_ERROR.
 */
package se.tortevio.interfaces.rmi;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.general.UpdateStatus;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusCheckLevel;
import se.tortevio.basesupport.pojo.infrastructure.BasestationInfo;
import se.tortevio.basesupport.pojo.infrastructure.LinkDepartment;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.infrastructure.TrxProperties;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemOrder;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.poster.PosterTemplate;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.imageapi.ImageApiService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.BasicServerStatusService;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.global.ServerPropertyServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.interfaces.common.ApiErrorCodes;
import se.tortevio.interfaces.common.ApiErrorHandler;
import se.tortevio.interfaces.public_5_0.BaseStationInfo_5_0;
import se.tortevio.interfaces.public_5_0.BasicServerStatus_5_0;
import se.tortevio.interfaces.public_5_0.Dimension_5_0;
import se.tortevio.interfaces.public_5_0.ESLModel_5_0;
import se.tortevio.interfaces.public_5_0.ESLRoamInfo_5_0;
import se.tortevio.interfaces.public_5_0.ESLType_5_0;
import se.tortevio.interfaces.public_5_0.ESL_5_0;
import se.tortevio.interfaces.public_5_0.GlobalParameter_5_0;
import se.tortevio.interfaces.public_5_0.ItemESLLinkList_5_0;
import se.tortevio.interfaces.public_5_0.ItemESLLink_5_0;
import se.tortevio.interfaces.public_5_0.ItemOrder_5_0;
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
import se.tortevio.interfaces.public_5_0.PrintRequest_5_0;
import se.tortevio.interfaces.public_5_0.PropertyId_5_0;
import se.tortevio.interfaces.public_5_0.PropertyValue_5_0;
import se.tortevio.interfaces.public_5_0.SubcellInfo_5_0;
import se.tortevio.interfaces.public_5_0.SystemVersion_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListItem_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListTaskValue_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListTask_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightList_5_0;
import se.tortevio.interfaces.public_5_0.TransceiverInfo_5_0;
import se.tortevio.interfaces.public_5_0.UpdateStatus_5_0;
import se.tortevio.interfaces.public_5_0.VersionEntry_5_0;
import se.tortevio.interfaces.rmi.converters.ConfigIdConverter;
import se.tortevio.interfaces.rmi.converters.DateConverter;
import se.tortevio.interfaces.rmi.converters.ESLRoamInfoPublicConverter;
import se.tortevio.interfaces.rmi.converters.EnumConverter;
import se.tortevio.interfaces.rmi.converters.ItemIdConverter;
import se.tortevio.interfaces.rmi.converters.PropertyIdConverter;
import se.tortevio.interfaces.rmi.converters.PropertyValueConverter;
import se.tortevio.interfaces.rmi.converters.PublicApiConverter;
import se.tortevio.interfaces.rmi.converters.TransceiverStringConverter;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.license.NotLicensedException;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.poster.PosterConfigurationServiceInternal;
import se.tortevio.poster.PosterService;
import se.tortevio.prc_new.PrcServiceInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.report.ReportServiceInternal;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.systembackup.pfi.PfiBackupServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;
import se.tortevio.util.VersionUtilInternal;

/**
 * Extends UnicastRemoteObject, so the implicit super() in the constructor exports this object for
 * remote calls, which is why the constructor declares RemoteException. The class holds no mutable
 * state of its own; per-call state lives in the services and in the error handler.
 */
public class PricerPublicAPIRmiImpl_5_0 extends UnicastRemoteObject implements PricerPublicAPI_5_0 {

    private static final Logger log = LogManager.getLogger(PricerPublicAPIRmiImpl_5_0.class);

    protected static final long serialVersionUID = 1L;
    /**
     * Returned by operations that have no result value of their own; null is the failure signal,
     * so callers compare against this value rather than checking for an empty string.
     */
    private static final String SUCCESS = "SUCCESS";
    /**
     * Shared error sink: error paths call setLastError here before returning null, and
     * getLastError reads and resets it, so the code describes only the most recent failure.
     */
    private final ApiErrorHandler apiErrorHandler;
    private final ServerStatusServiceInternal serverStatusService;
    private final PricerLabelServiceInternal pricerLabelService;
    private final InfrastructureServiceInternal infrastructureService;
    private final ESLSubsetServiceInternal eslSubsetService;
    private final VersionUtilInternal versionUtil;
    private final ItemServiceInternal itemService;
    private final ServerPropertyServiceInternal propertyService;
    private final BasicServerStatusService basicServerStatusService;
    private final ReportServiceInternal reportService;
    private final PosterConfigurationServiceInternal posterConfigurationService;
    private final ESLConfigurationServiceInternal eslConfigService;
    private final PosterService posterService;
    private final PrcServiceInternal prcService;
    private final StickersServiceInternal stickersService;
    private final PrinterConfigurationServiceInternal printerConfigService;
    private final PfiBackupServiceInternal pfiBackupService;
    private final ItemPropertyServiceInternal itemPropertyService;
    private final ImageApiService imageApiService;
    private final BackOfficeServiceInternal backOfficeService;
    private final PickListServiceInternal pickListService;
    private final TaskToLightServiceInternal taskToLightService;
    private final LinkDepartmentService linkDepartmentService;
    /**
     * Supplies the lists of internal ESL and item property names that convertEsl and convertItem
     * strip from outgoing data.
     */
    private final SystemParameterInternal systemParameter;

    /**
     * Only stores the collaborators; no argument is checked for null here, so a missing service
     * surfaces later as an exception inside the method that uses it.
     */
    public PricerPublicAPIRmiImpl_5_0(ApiErrorHandler apiErrorHandler, ServerStatusServiceInternal serverStatusService,
            PricerLabelServiceInternal pricerLabelService, InfrastructureServiceInternal infrastructureService,
            ESLSubsetServiceInternal eslSubsetService, VersionUtilInternal versionUtil, ItemServiceInternal itemService,
            ServerPropertyServiceInternal propertyService, BasicServerStatusService basicServerStatusService,
            ReportServiceInternal reportService, PosterConfigurationServiceInternal posterConfigurationService,
            ESLConfigurationServiceInternal eslConfigService, PosterService posterService,
            PrcServiceInternal prcService, StickersServiceInternal stickersService,
            PrinterConfigurationServiceInternal printerConfigService, PfiBackupServiceInternal pfiBackupService,
            ItemPropertyServiceInternal itemPropertyService, ImageApiService imageApiService,
            BackOfficeServiceInternal backOfficeService, PickListServiceInternal pickListService,
            TaskToLightServiceInternal taskToLightService, LinkDepartmentService linkDepartmentService,
            SystemParameterInternal systemParameter) throws RemoteException {
        this.apiErrorHandler = apiErrorHandler;
        this.serverStatusService = serverStatusService;
        this.pricerLabelService = pricerLabelService;
        this.infrastructureService = infrastructureService;
        this.eslSubsetService = eslSubsetService;
        this.versionUtil = versionUtil;
        this.itemService = itemService;
        this.propertyService = propertyService;
        this.basicServerStatusService = basicServerStatusService;
        this.reportService = reportService;
        this.posterConfigurationService = posterConfigurationService;
        this.eslConfigService = eslConfigService;
        this.posterService = posterService;
        this.prcService = prcService;
        this.stickersService = stickersService;
        this.printerConfigService = printerConfigService;
        this.pfiBackupService = pfiBackupService;
        this.itemPropertyService = itemPropertyService;
        this.imageApiService = imageApiService;
        this.backOfficeService = backOfficeService;
        this.pickListService = pickListService;
        this.taskToLightService = taskToLightService;
        this.linkDepartmentService = linkDepartmentService;
        this.systemParameter = systemParameter;
    }

    /**
     * Resolves the numeric level before asking the service. If resolving fails with
     * IllegalArgumentException, the method returns null with ILLEGAL_ARGUMENT rather than false,
     * so a client can tell a bad level apart from a server that is not alive.
     */
    @Override
    public Boolean isAlive(int level) throws RemoteException {
        ServerStatusCheckLevel statusCheckLevel;
        try {
            statusCheckLevel = ServerStatusCheckLevel.resolve(level);
            return serverStatusService.isAlive(statusCheckLevel);
        } catch (IllegalArgumentException e) {
            log.warn("L44834 : Failed to check if server is alive", e.getCause());
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        }
    }

    @Override
    public LinkStatus_5_0 link(String itemId, String barcode, LinkInformation_5_0 legacyLinkInformation) throws RemoteException {
        try {
            // A fresh converter registry per call maps the plain 5.0 values onto the internal
            // ItemId, ConfigId, PropertyValue and PropertyId types, using the R5_0 flavour of the
            // property converters.
            ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
            convertUtilsBean.register(new ItemIdConverter(), ItemId.class);
            convertUtilsBean.register(new ConfigIdConverter(), ConfigId.class);
            // Registering these converters with a null default means a missing or unconvertible
            // Boolean or Integer becomes null on the internal object, instead of raising an error
            // or defaulting to false or 0.
            convertUtilsBean.register(new BooleanConverter(null), Boolean.class);
            convertUtilsBean.register(new IntegerConverter(null), Integer.class);
            convertUtilsBean.register(new PropertyValueConverter(PublicApiConverter.Version.R5_0), PropertyValue.class);
            convertUtilsBean.register(new PropertyIdConverter(PublicApiConverter.Version.R5_0), PropertyId.class);

            // A null link information is replaced by an empty one, so the bean copy and the
            // getters below run unchanged and the link proceeds with default values.
            if (legacyLinkInformation == null) {
                legacyLinkInformation = new LinkInformation_5_0();
            }

            log.debug("L52742 : Public link - itemId {} barcode {} Link information {}", itemId, barcode, legacyLinkInformation);

            LinkInformation linkInformation = new LinkInformation();

            BeanUtilsBean beanUtilsBean = new BeanUtilsBean(convertUtilsBean);
            // Copies every like-named property. The ESL property list is then cleared, because its
            // elements are 5.0 objects, and it is rebuilt below element by element as internal
            // PropertyValue objects.
            beanUtilsBean.copyProperties(linkInformation, legacyLinkInformation);
            linkInformation.setEslProperties(null);
            if (legacyLinkInformation.getEslProperties() != null) {
                List<PropertyValue> linkProperties = new ArrayList<>();
                // Each property goes through the same beanUtilsBean, so its id and value pass
                // through the PropertyId and PropertyValue converters registered above.
                for (PropertyValue_5_0 linkProperty50 : legacyLinkInformation.getEslProperties()) {
                    PropertyValue linkProperty = new PropertyValue();
                    beanUtilsBean.copyProperties(linkProperty, linkProperty50);
                    linkProperties.add(linkProperty);
                }

                linkInformation.setEslProperties(linkProperties);
            }

            // The home subcell id is used as a link department name. A null id gives
            // LinkTrxGroup.undefined(); otherwise the group comes from linkDepartmentService.
            linkInformation.setLinkTrxGroup(getTrxGroup(legacyLinkInformation.getHomeSubcellId()));

            LinkStatus retVal = pricerLabelService.link(new ItemId(itemId), new ESLBarcode(barcode), linkInformation);
            return convert(retVal);
        } catch (LinkError tmp) {
            return new LinkStatus_5_0(tmp.getErrorCause().name(), -1L);
        } catch (NotLicensedException nle) {
            log.warn("L44838 : License for link is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            log.error("L52743 : Error linking.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public LinkStatus_5_0 unlink(String barcode, String homeSubcellId, Integer linkOrder) throws RemoteException {
        log.debug("L52744 : Public unlink - barcode {} homeSubcellId {} Link position {}", barcode, homeSubcellId, linkOrder);
        try {
            LinkTrxGroup trxGroup = getTrxGroup(homeSubcellId);
            // Uses the same subcell-to-group lookup as link. The trailing argument is always 0 on
            // this path, and the resulting LinkStatus is reduced to its code name and id.
            return convert(pricerLabelService.unlink(new ESLBarcode(barcode), trxGroup, linkOrder, 0));
        } catch (LinkError tmp) {
            return new LinkStatus_5_0(tmp.getErrorCause().name(), -1L);
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Reduces an internal LinkStatus to its result code name plus the link status id; that id is
     * what getLinkStatus later accepts to poll the outcome.
     */
    private LinkStatus_5_0 convert(LinkStatus ls) {
        return new LinkStatus_5_0(ls.getResultCode().name(), ls.getLinkStatusId());
    }


    /**
     * Only the id of the passed status is used; its code field is ignored. A null result code is
     * returned as a null code with the same id. There is no catch here, so service exceptions
     * propagate to the caller instead of becoming a last-error code.
     */
    @Override
    public LinkStatus_5_0 getLinkStatus(LinkStatus_5_0 ls_50) throws RemoteException {
        ResultCode resultCode = pricerLabelService.getLinkStatus(ls_50.getId());
        return new LinkStatus_5_0(resultCode == null ? null : resultCode.name(), ls_50.getId());
    }

    @Override
    public LinkStatus_5_0 unlinkItem(String itemId, String homeSubcellId) throws RemoteException {
        log.debug("L52745 : Public unlinkItem - itemId {} homeSubcellId {}", itemId, homeSubcellId);
        try {
            LinkTrxGroup trxGroup = getTrxGroup(homeSubcellId);
            return convert(pricerLabelService.unlinkItem(new ItemId(itemId), trxGroup));
        } catch (LinkError tmp) {
            return new LinkStatus_5_0(tmp.getErrorCause().name(), -1L);
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns every basestation through convertBsInfoList; any failure, conversion included,
     * yields null with INTERNAL_SERVER_ERROR.
     */
    @Override
    public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException {
        try {
            return convertBsInfoList(infrastructureService.getAllBasestationInfos());
        } catch (Exception e) {
            log.error("L52746 : Error getting basestations.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * An IllegalArgumentException raised by the service or by the conversion is reported as
     * ILLEGAL_ARGUMENT; anything else is logged and reported as INTERNAL_SERVER_ERROR.
     */
    @Override
    public List<TransceiverInfo_5_0> getTransceivers(String basestation) throws RemoteException {
        try {
            return convertTranceivers(infrastructureService.getTransceivers(basestation));
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            log.error("L52748 : Error getting transceivers.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException {
        try {
            return convertToSubcells(linkDepartmentService.getAllDepartments());
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * The numeric type is resolved to an ESLSubset inside the try, so an unresolvable type ends in
     * INTERNAL_SERVER_ERROR here, whereas getESLs maps IllegalArgumentException to
     * ILLEGAL_ARGUMENT.
     */
    @Override
    public Integer getNoOfESLs(int type) throws RemoteException {
        try {
            return eslSubsetService.getNof(ESLSubset.resolve(type));
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public List<String> getESLs(Limit_5_0 limit_50, int type) throws RemoteException {
        try {
            Limit limit = null;
            // A null limit is passed on as null rather than rejected; when present, its like-named
            // properties are copied onto an internal Limit.
            if (limit_50 != null) {
                limit = new Limit();
                BeanUtils.copyProperties(limit, limit_50);
            }

            // Only the barcode strings of the returned subset reach the client, in the order the
            // service returned them.
            return eslSubsetService.getSubset(limit, ESLSubset.resolve(type), false).stream()
                .map(ValidESLBarcode::getBarcode)
                .collect(Collectors.toList());
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            log.error("L52749 : Error getting esls.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A null ESL from the service becomes null without any error set. Invalid barcodes and unknown
     * device types become ILLEGAL_ARGUMENT; other exceptions become INTERNAL_SERVER_ERROR.
     */
    @Override
    public ESL_5_0 getESL(String barcode) throws RemoteException {
        try {
            return convertEsl(pricerLabelService.getESL(new ESLBarcode(barcode)));
        } catch (InvalidBarcodeException ibe) {
            log.warn("L44836 : Invalid barcode, message: " + ibe.getMessage());
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (UnknownDeviceTypeException udt) {
            log.warn("L44835 : Unknown Device Type, message: " + udt.getMessage());
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            log.error("L52750 : Error getting esl.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A plain property copy from the internal version object; any reflection failure yields null
     * with INTERNAL_SERVER_ERROR.
     */
    @Override
    public SystemVersion_5_0 getSystemVersion() throws RemoteException {
        try {
            SystemVersion_5_0 retVal = new SystemVersion_5_0();
            BeanUtils.copyProperties(retVal, versionUtil.getSystemVersion());
            return retVal;
        } catch (Exception e) {
            log.error("L52751 : Error when copying properties.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Copies each jar version entry one to one, keeping the service's order; if any copy fails,
     * the whole list is discarded.
     */
    @Override
    public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException {
        try {
            List<VersionEntry> jarVersions = versionUtil.getServerJarVersions();
            List<VersionEntry_5_0> retVal = new ArrayList<>();
            for (VersionEntry versionEntry : jarVersions) {
                VersionEntry_5_0 versionEntry_5_0 = new VersionEntry_5_0();
                BeanUtils.copyProperties(versionEntry_5_0, versionEntry);
                retVal.add(versionEntry_5_0);
            }
            return retVal;
        } catch (Exception e) {
            log.error("L52752 : Error when getting server jar versions.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Missing input is reported by returning a PostImageResult name as well as setting
     * ILLEGAL_ARGUMENT. An empty item id is rejected, but an empty image array is passed
     * on.
     */
    @Override
    public String postImage(String itemId, byte page, byte[] image, int resize, Long updateTime) throws RemoteException {
        if (itemId == null || itemId.equals("")) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return PostImageResult.ERROR_MISSING_ITEMID.name();
        }
        if (image == null) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return PostImageResult.ERROR_MISSING_IMAGE.name();
        }

        try {
            // The resize code is resolved inside the try. An IllegalArgumentException, for example
            // from that resolve, sets ILLEGAL_ARGUMENT and is then rethrown, so the client gets
            // both the exception and the code. A parse failure returns UNSUPPORTED_IMAGE_TYPE, and
            // any other exception is wrapped in a RemoteException that carries only its message.
            return imageApiService.postImage(itemId, page, image, ResizePolicy.resolve(resize), updateTime).name();
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            throw e;
        } catch (ImageUtilsImpl.ImageParseException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return PostImageResult.UNSUPPORTED_IMAGE_TYPE.name();
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Converts every linked ESL with the same filtering as getESL. IllegalArgumentException is
     * split out of the RuntimeException catch as ILLEGAL_ARGUMENT; checked reflection errors from
     * the conversion reach the final catch.
     */
    @Override
    public List<ESL_5_0> getLinkedESLs(String itemId) throws RemoteException {
        try {
            List<ESL> esls = pricerLabelService.getLinkedESLs(new ItemId(itemId));
            List<ESL_5_0> retVal = new ArrayList<>();

            for (ESL esl : esls) {
                retVal.add(convertEsl(esl));
            }

            return retVal;
        } catch (RuntimeException R) {
            if (R instanceof IllegalArgumentException) {
                apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            } else {
                log.error("L44844 : Error getting linked esls.", R);
                apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            }
            return null;
        } catch (Exception e) {
            log.error("L52753 : Error getting linked esls.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Null in gives null out. The registry is rebuilt on each call: target properties of type int
     * go through EnumConverter, Date through DateConverter, and roam info through a converter that
     * reuses this same registry for its nested fields.
     */
    private ESL_5_0 convertEsl(ESL esl) throws IllegalAccessException, InvocationTargetException {
        if (esl == null) {
            return null;
        }

        ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
        convertUtilsBean.register(new EnumConverter(), int.class);
        convertUtilsBean.register(new DateConverter(), Date.class);
        convertUtilsBean.register(new ESLRoamInfoPublicConverter(convertUtilsBean, PublicApiConverter.Version.R5_0), ESLRoamInfo_5_0.class);

        BeanUtilsBean beanUtilsBean = new BeanUtilsBean(convertUtilsBean);

        ESL_5_0 retVal = new ESL_5_0();
        beanUtilsBean.copyProperties(retVal, esl);

        // The item order is replaced after the bean copy because link properties are a map
        // internally and a list in 5.0. convertItemOrder expects a non-null list.
        retVal.setItemOrder(convertItemOrder(esl.getItemOrder()));

        // The internal name list is read on every call and put into a HashSet, so each property
        // needs only one lookup.
        Set<String> internalEslProperties = new HashSet<>(systemParameter.getStringList(SystemParameters.INTERNAL_ESL_PROPERTIES));
        
        // Drops every ESL property whose id name is in the internal set and keeps the rest in
        // their original order. For example, with internal names {A}, properties A, B and C are
        // returned as B and C. A null name is never in the set, so such a property is kept.
        List<PropertyValue_5_0> eslProperties = convertPropertyValue(esl.getEslProperties()).stream().filter(p -> !internalEslProperties.contains(p.getId().getName())).collect(Collectors.toList());
        retVal.setEslProperties(eslProperties);     

        return retVal;
    }


    /**
     * Returns the service's count as is; null means the count could not be obtained.
     */
    @Override
    public Integer getTotalNumberOfItems() throws RemoteException {
        try {
            return itemService.getItemsCount();
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Copies every global parameter into a 5.0 object in service order; a single failed copy
     * discards the whole result.
     */
    @Override
    public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException {
        try {
            List<GlobalParameter_5_0> retVal = new ArrayList<>();
            List<GlobalParameter> globalParameters = propertyService.getAllGlobalParameters();
            for (GlobalParameter globalParameter : globalParameters) {
                GlobalParameter_5_0 _50_globalParameter = new GlobalParameter_5_0();
                BeanUtils.copyProperties(_50_globalParameter, globalParameter);
                retVal.add(_50_globalParameter);
            }
            return retVal;
        } catch (Exception e) {
            log.error("L52754 : Error when copying properties.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A null list is rejected before anything is converted.
     */
    @Override
    public String setGlobalParameters(List<GlobalParameter_5_0> globalParameters) throws RemoteException {
        if (globalParameters == null) {
            log.warn("L52755 : Parameter List must be specified");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        }
        try {
            // The whole list is converted before the service is called, so a copy failure on any
            // element means no parameter is passed on.
            List<GlobalParameter> newList = new ArrayList<>();
            for (GlobalParameter_5_0 addedGlobalParameter : globalParameters) {
                GlobalParameter globalParameter = new GlobalParameter();
                BeanUtils.copyProperties(globalParameter, addedGlobalParameter);
                newList.add(globalParameter);
            }
            propertyService.setGlobalParameters(newList);
            return SUCCESS;
        } catch (ApiConstraintViolationException e) {
            log.warn("L44833 : Unable to set global parameter", e);
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            log.error("L52756 : Error when copying properties.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Only the key and value of the copied parameter are used; they go to setProperty one at a
     * time rather than through the list-based setter.
     */
    @Override
    public String setGlobalParameter(GlobalParameter_5_0 globalParameter_50) throws RemoteException {
        if (globalParameter_50 == null) {
            log.warn("L52757 : Parameter must be specified");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        }
        try {
            GlobalParameter newParam = new GlobalParameter();
            BeanUtils.copyProperties(newParam, globalParameter_50);
            propertyService.setProperty(newParam.getKey(), newParam.getValue());
            return SUCCESS;
        } catch (Exception e) {
            log.error("L52758 : Error when setting global parameter.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }


    /**
     * Looks up the last update recorded for a file name. IllegalArgumentException maps to
     * ILLEGAL_ARGUMENT, any other failure to INTERNAL_SERVER_ERROR, and a status the service does
     * not have comes back as null through convert.
     */
    @Override
    public UpdateStatus_5_0 getLastUpdateStatusByFileName(String fileName) throws RemoteException {
        try {
            UpdateStatus status = backOfficeService.getLastUpdateStatusByFileName(fileName);
            return convert(status);
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Looks up one update by its numeric id, such as the one returned as a string by updateItems.
     */
    @Override
    public UpdateStatus_5_0 getUpdateStatus(int updateId) throws RemoteException {
        try {
            UpdateStatus status = backOfficeService.getUpdateStatus(updateId);
            return convert(status);
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException {
        try {
            UpdateStatus status = backOfficeService.getLastUpdateStatus();
            return convert(status);
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Null status gives null. Scalar fields and dates are bean-copied first, then the four ESL
     * state lists are replaced with converted link lists; each of those lists must be non-null.
     * Reflection errors are rethrown as RemoteException, which the calling methods turn into
     * INTERNAL_SERVER_ERROR.
     */
    private UpdateStatus_5_0 convert(UpdateStatus status) throws RemoteException {
        if (status == null) {
            return null;
        }
        UpdateStatus_5_0 status_5_0 = new UpdateStatus_5_0();
        try {
            ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
            convertUtilsBean.register(new DateConverter(), Date.class);
            BeanUtilsBean beanUtilsBean = new BeanUtilsBean(convertUtilsBean);

            beanUtilsBean.copyProperties(status_5_0, status);
            status_5_0.setEslsInFailState(convertItemEslLinks(status.getEslsInFailState()));
            status_5_0.setEslsInWaitingForUpdate(convertItemEslLinks(status.getEslsInWaitingForUpdate()));
            status_5_0.setEslsInRoaming(convertItemEslLinks(status.getEslsInRoaming()));
            status_5_0.setEslsInSyntaxFailState(convertItemEslLinks(status.getEslsInSyntaxFailState()));
        } catch (IllegalAccessException | InvocationTargetException remoteException) {
            log.error("L52759 : Error when copying properties.", remoteException);
            throw new RemoteException("Can not get server status: " + remoteException.getMessage());
        }
        return status_5_0;
    }

    /**
     * Produces one wrapper per inner list, in the same order as the input. getItemLinks relies on
     * that order to label each wrapper with its item id.
     */
    private List<ItemESLLinkList_5_0> convert(List<List<ItemESLLink>> listESLs) throws IllegalAccessException, InvocationTargetException {
        List<ItemESLLinkList_5_0> result = new ArrayList<>(listESLs.size());
        for (List<ItemESLLink> list : listESLs) {
            result.add(new ItemESLLinkList_5_0(convertItemEslLinks(list)));
        }
        return result;
    }

    /**
     * Preserves order and converts each link with convert(ItemESLLink); a null list is not
     * accepted.
     */
    private List<ItemESLLink_5_0> convertItemEslLinks(List<ItemESLLink> list) throws IllegalAccessException, InvocationTargetException {
        List<ItemESLLink_5_0> result = new ArrayList<>(list.size());
        for (ItemESLLink status : list) {
            result.add(convert(status));
        }
        return result;
    }

    /**
     * One 5.0 item order per internal one, in list order.
     */
    private List<ItemOrder_5_0> convertItemOrder(List<ItemOrder> list) throws IllegalAccessException, InvocationTargetException {
        List<ItemOrder_5_0> result = new ArrayList<>(list.size());
        for (ItemOrder itemOrder : list) {
            result.add(convert(itemOrder));
        }
        return result;
    }

    /**
     * Flattens the internal link-property map into id and value pairs. Each key contributes its
     * name and number, and the order follows the map's own iteration order.
     */
    private ItemOrder_5_0 convert(ItemOrder itemOrder) throws IllegalAccessException, InvocationTargetException {
        List<PropertyValue_5_0> properties_5_0 = itemOrder
                .getLinkProperties()
                .getAllLinkProperties()
                .entrySet()
                .stream()
                .map(entry -> new PropertyValue_5_0(
                        new PropertyId_5_0(
                                entry.getKey().getName(),
                                entry.getKey().getNumber()),
                        entry.getValue()))
                .collect(Collectors.toList());

        // Position and item id are passed through unchanged alongside the flattened properties.
        return new ItemOrder_5_0(itemOrder.getPosition(), itemOrder.getItemId(), properties_5_0);
    }

    /**
     * The bean copy handles the scalar fields. The item ids are then appended one by one through
     * addItemId, so the 5.0 object receives each id of the internal link.
     */
    private ItemESLLink_5_0 convert(ItemESLLink status) throws IllegalAccessException, InvocationTargetException {
        ItemESLLink_5_0 retVal = new ItemESLLink_5_0();
        BeanUtils.copyProperties(retVal, status);
        status.getItemId().forEach(retVal::addItemId);
        return retVal;
    }

    /**
     * Property copy of the basic status; any failure, whether from the service or from reflection,
     * gives null with INTERNAL_SERVER_ERROR.
     */
    @Override
    public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException {
        try {
            BasicServerStatus_5_0 retVal = new BasicServerStatus_5_0();
            BeanUtils.copyProperties(retVal, basicServerStatusService.getBasicServerStatus());
            return retVal;
        } catch (Exception e) {
            log.error("L52760 : Error when getting server status.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public List<String> getReportNames(boolean raw) throws RemoteException {
        try {
            return reportService.getReportNames();
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Report generation errors from an unknown or bad name surface as ILLEGAL_ARGUMENT only when
     * the service throws IllegalArgumentException.
     */
    @Override
    public String generateReportUsingDefaultLocale(String reportName) throws RemoteException {
        try {
            return reportService.generateReportUsingDefaultLocale(reportName);
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns the name of the service's result enum. The second argument is always true on this
     * path.
     */
    @Override
    public String deleteItem(String itemId) throws RemoteException {
        try {
            ItemId _itemId = new ItemId(itemId);
            return itemService.deleteItem(_itemId, true).name();
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A null from the service is converted to null with no error set, so a client checks
     * getLastError to tell an absent item from a failure.
     */
    @Override
    public Item_5_0 getItem(String itemId) throws RemoteException {
        try {
            return convertItem(itemService.getItemAcceptingNull(new ItemId(itemId)));
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            log.error("L52761 : Error getting items.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A null list is rejected up front. The ids are wrapped as ItemId, fetched in one call and
     * converted with internal properties filtered out.
     */
    @Override
    public List<Item_5_0> getItems(List<String> itemList) throws RemoteException {
        if (itemList == null) {
            log.error("L52762 : itemIds must be specified");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        }
        try {
            List<ItemId> _itemList = new ArrayList<>(itemList.size());
            _itemList.addAll(itemList.stream().map(ItemId::new).collect(Collectors.toList()));
            return convertItemList(itemService.getItems(_itemList));
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            log.error("L52763 : Error getting items.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }



    /**
     * Only a null limit is rejected. First element and count are passed straight through, and
     * there is no catch, so a service failure propagates to the caller.
     */
    @Override
    public List<Item_5_0> getItemRange(Limit_5_0 limit_50) throws RemoteException {
        if (limit_50 == null) {
            log.warn("L52764 : Limit must be specified");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        }

        return convertItemList(itemService.getItems(limit_50.getFirstElement(), limit_50.getNumberOfElements()));
    }

    /**
     * A null limit is rejected up front; otherwise its properties are copied onto an internal
     * Limit before links are fetched and converted.
     */
    @Override
    public List<ItemESLLink_5_0> getAllLinks(Limit_5_0 limit_50) throws RemoteException {
        if (limit_50 == null) {
            log.warn("L52766 : Limit must be specified");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        }

        try {
            Limit limit = new Limit();
            BeanUtils.copyProperties(limit, limit_50);
            List<ItemESLLink> links = pricerLabelService.getItemLinksByLimit(limit);
            return convertItemEslLinks(links);
        } catch (Exception e) {
            log.error("L52767 : Error getting all links.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns one link list per requested item id, each labelled with the id the client sent.
     */
    @Override
    public List<ItemESLLinkList_5_0> getItemLinks(List<String> listOfItems) throws RemoteException {

        try {
            if (listOfItems == null) {
                log.warn("L52768 : itemIds must be specified");
                apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
                return null;
            }

            List<ItemId> list = new ArrayList<>(listOfItems.size());

            list.addAll(listOfItems.stream().map(ItemId::new).collect(Collectors.toList()));
            List<List<ItemESLLink>> links = pricerLabelService.getItemLinks(list);
            List<ItemESLLinkList_5_0> result = convert(links);

            // Labels results by position: for ids [A, B] and two returned lists, the first list
            // gets A and the second B. The loop stops at the shorter sequence, so any surplus on
            // either side stays unlabelled or unused.
            Iterator<String> itemIterator = listOfItems.iterator();
            Iterator<ItemESLLinkList_5_0> resultIterator = result.iterator();
            while (itemIterator.hasNext() && resultIterator.hasNext()) {
                ItemESLLinkList_5_0 el = resultIterator.next();
                el.setItemId(itemIterator.next());
            }

            return result;
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            log.error("L52769 : Error getting item links.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Queues a forced update of every label at the Update transmission priority.
     */
    @Override
    public String forceUpdateAll() throws RemoteException {
        try {
            pricerLabelService.forceUpdateAll(TransmissionPriority.Update);
            return SUCCESS;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Null is rejected inside the try. Barcodes are converted into a new ArrayList before one
     * service call, so a barcode error rejects the whole request; invalid barcodes, unknown device
     * types and illegal arguments all map to ILLEGAL_ARGUMENT.
     */
    @Override
    public String forceUpdate(Collection<String> barcodes) throws RemoteException {
        try {
            if (barcodes == null) {
                log.warn("L52770 : barcodes must be specified");
                apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
                return null;
            }
            Collection<ESLBarcode> list = barcodes.stream().map(ESLBarcode::new).collect(Collectors.toCollection(ArrayList::new));
            pricerLabelService.forceUpdate(list);
            return SUCCESS;
        } catch (InvalidBarcodeException ibe) {
            log.warn("L44830 : Invalid barcode, message: " + ibe.getMessage());
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (UnknownDeviceTypeException ude) {
            log.warn("L44831 : Unknown device type, message: " + ude.getMessage());
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (IllegalArgumentException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Null entries are skipped. Each item is converted, and a property with neither name nor
     * number throws a RemoteException that ends as INTERNAL_SERVER_ERROR. On success, the string
     * form of the back-office update id is returned.
     */
    @Override
    public String updateItems(List<Item_5_0> listOfItems) throws RemoteException {
        try {
            log.debug("L52771 : Public updateItems - List of Items {} ", listOfItems);
            List<Item> list = new ArrayList<>(listOfItems.size());
            for (Item_5_0 item_50 : listOfItems) {
                if (item_50 == null) {
                    continue;
                }
                list.add(convertItem(item_50));
            }
            return backOfficeService.updateItems(list, BackOfficeCommandSource.API).getUpdateId().toString();
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Null entries are skipped. Only barcode, ESL properties and item order of each 5.0 ESL are
     * carried over by convertEsl; all other fields are ignored.
     */
    @Override
    public String updateEslProperties(List<ESL_5_0> eslArray) throws RemoteException {
        try {
            log.debug("L52773 : Public updateEslProperties - List of Esl's {} ", eslArray);
            List<ESL> list = new ArrayList<>(eslArray.size());
            for (ESL_5_0 esl_50 : eslArray) {
                if (esl_50 == null) {
                    continue;
                }
                list.add(convertEsl(esl_50));
            }

            return backOfficeService.updateEslProperties(list);
        } catch (InvalidBarcodeException ibe) {
            log.warn("L44829 : Invalid barcode");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (UnknownDeviceTypeException udt) {
            log.warn("L44828 : Unknown device type");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Uses the same reduced ESL conversion as updateEslProperties but hands the list to the
     * link-property update of the back-office service.
     */
    @Override
    public String updateLinkProperties(List<ESL_5_0> eslArray) throws RemoteException {
        try {
            log.debug("L44537 : Public updateLinkProperties - List of Esl's {} ", eslArray);
            List<ESL> list = new ArrayList<>(eslArray.size());
            for (ESL_5_0 esl_50 : eslArray) {
                if (esl_50 == null) {
                    continue;
                }
                list.add(convertEsl(esl_50));
            }

            return backOfficeService.updateLinkProperties(list);
        } catch (InvalidBarcodeException ibe) {
            log.warn("L44826 : Invalid barcode");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (UnknownDeviceTypeException udt) {
            log.warn("L44827 : Unknown device type");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }


    /**
     * Builds one 5.0 model per configured model, each with one entry per connected ESL type.
     */
    @Override
    public List<ESLModel_5_0> getEslModels() throws RemoteException {
        try {
            List<ESLModel_5_0> retVal = new ArrayList<>();
            List<ESLModel> models = eslConfigService.listModels();
            for (ESLModel model : models) {

                List<ESLType_5_0> eslTypeList = new ArrayList<>();

                for (ESLType eslType : model.getProduct().getConnectedEslTypesImmutable()) {
                    EslDriverType driver = eslType.getDriver();
                    Dimension_5_0 eslSize = null;

                    // A screen size is reported only for DM display types, taken from the driver's
                    // label screen resolution; every other type gets a null size.
                    if (driver.getDisplayType() == EslDisplayType.DM) {
                        eslSize = new Dimension_5_0(
                                driver.getDmLabelScreenResolution().width,
                                driver.getDmLabelScreenResolution().height
                        );
                    }

                    Dimension_5_0 overlayDimension = null;
                    // The overlay size is filled for every type of a model that has an OVERLAY
                    // view, regardless of the type's display kind. The same check feeds the
                    // model's overlay flag below.
                    if (model.containsViewForIPF(ViewType.OVERLAY, null)) {
                        overlayDimension = new Dimension_5_0(
                                driver.getSegmentLabelOverlaySize().width,
                                driver.getSegmentLabelOverlaySize().height
                        );
                    }

                    ESLType_5_0 convertedEslType = new ESLType_5_0(
                            driver.getName(),
                            driver.getType(),
                            driver.getArticle(),
                            driver.getDisplayType().name(),
                            eslSize,
                            overlayDimension
                    );
                    eslTypeList.add(convertedEslType);
                }

                // The model's config id value, name, flags and item positions are passed through
                // unchanged. Any exception while building the list discards all models.
                ESLModel_5_0 convertedESLModel =
                        new ESLModel_5_0(
                                model.getId().getId(),
                                model.getName(),
                                model.isDefault(),
                                model.isDisabled(),
                                model.isMultiItem(),
                                model.getItemPositions(),
                                model.containsViewForIPF(ViewType.OVERLAY, null),
                                eslTypeList
                        );

                retVal.add(convertedESLModel);
            }

            return retVal;
        } catch (Exception e) {
            log.error("L52774 : Failed to load ESL configuration.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns one entry per poster configuration whose barcode validates; posters with an invalid
     * barcode or an unknown device type are skipped silently.
     */
    @Override
    public List<Poster_5_0> getAllPosters() throws RemoteException {
        try {
            List<Poster_5_0> retVal = new ArrayList<>();
            List<PosterConfiguration> allPosters = posterConfigurationService.getAllPosterConfigurations();
            for (PosterConfiguration posterConfiguration : allPosters) {
                ConfigId idOfLinkedESL;
                try {
                    idOfLinkedESL = pricerLabelService.getModelIdForLinkedESL(
                            new ValidESLBarcode(posterConfiguration.getHwid().getBarcode())
                    );
                } catch (InvalidBarcodeException | UnknownDeviceTypeException ignore) {
                    continue;
                }

                // The model name stays null when no model id is found for the poster's linked ESL.
                String modelName = null;
                if (idOfLinkedESL != null) {
                    modelName = eslConfigService.getModel(idOfLinkedESL).getName();
                }

                retVal.add(
                        new Poster_5_0(
                                posterConfiguration.getHwid().getBarcode(),
                                posterConfiguration.getAlias(),
                                modelName,
                                posterConfiguration.getStatus().name()
                        )
                );

            }
            return retVal;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns null without an error when no configuration exists for the id. Barcode problems
     * found while building the id or while validating the stored barcode are reported as
     * ILLEGAL_ARGUMENT.
     */
    @Override
    public Poster_5_0 getPoster(String posterId) throws RemoteException {
        try {
            PosterConfiguration posterConfiguration = posterConfigurationService.getPosterConfiguration(new ESLBarcode(posterId));
            if (posterConfiguration == null) {
                return null;
            }
            String modelName = null;

            ConfigId idOfLinkedESL;
            try {
                idOfLinkedESL = pricerLabelService.getModelIdForLinkedESL(new ValidESLBarcode(posterConfiguration.getHwid().getBarcode()));
            } catch (InvalidBarcodeException atmp) {
                apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
                return null;
            }

            if (idOfLinkedESL != null) {
                modelName = eslConfigService.getModel(idOfLinkedESL).getName();
            }

            return new Poster_5_0(
                    posterConfiguration.getHwid().getBarcode(),
                    posterConfiguration.getAlias(),
                    modelName,
                    posterConfiguration.getStatus().name()
            );

        } catch (InvalidBarcodeException | UnknownDeviceTypeException tmp) {
            log.warn("L44825 : Invalid poster id.");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }


    /**
     * Returns item id and visibility for each poster item in service order; barcode and
     * device-type errors map to ILLEGAL_ARGUMENT.
     */
    @Override
    public List<PosterItem_5_0> getPosterItems(String posterId) throws RemoteException {
        try {
            List<PosterItem> items = posterService.getPosterItems(new ESLBarcode(posterId));
            List<PosterItem_5_0> retVal = new ArrayList<>();
            for (PosterItem item : items) {
                PosterItem_5_0 posterItem = new PosterItem_5_0(item.getItemId(), item.isVisible());
                retVal.add(posterItem);
            }
            return retVal;
        } catch (InvalidBarcodeException tmp) {
            log.warn("L44823 : Invalid poster id.");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (UnknownDeviceTypeException tmp) {
            log.warn("L44824 : Unknown device type.");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A null list is rejected with ILLEGAL_ARGUMENT. Every item is stamped with the poster id
     * before the single service call, whose last argument is always null on this path.
     */
    @Override
    public String setPosterItems(String posterId, List<PosterItem_5_0> posterItems) throws RemoteException {
        if (posterItems == null) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        }
        try {
            List<PosterItem> list = new ArrayList<>(posterItems.size());
            for (PosterItem_5_0 posterItem_50 : posterItems) {
                // A missing item id aborts before anything is sent. The RemoteException is caught
                // by the generic handler, so the client sees INTERNAL_SERVER_ERROR rather than
                // ILLEGAL_ARGUMENT.
                if (posterItem_50.getItemId() == null) {
                    throw new RemoteException("Invalid item id.");
                }
                PosterItem posterItem = new PosterItem();
                posterItem.setItemId(posterItem_50.getItemId());
                posterItem.setVisible(posterItem_50.isVisible());
                posterItem.setPosterId(posterId);
                list.add(posterItem);
            }
            pricerLabelService.updatePosterItems(list, new ESLBarcode(posterId), null);
        } catch (InvalidBarcodeException tmp) {
            log.warn("L44820 : Invalid poster id.");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (LinkError tmp) {
            log.warn("L44821 : Poster link error", tmp);
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (UnknownDeviceTypeException tmp) {
            log.warn("L44822 : Invalid poster id.");
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (NotLicensedException nle) {
            log.warn("L44839 : License for posters is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
        // Reached only when no catch returned, that is after the service call completed.
        return SUCCESS;
    }

    /**
     * A template the service does not know gives null with no error; otherwise only its name and
     * item count are returned.
     */
    @Override
    public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(String posterTemplate) throws RemoteException {
        try {
            PosterTemplate template = posterService.getPosterTemplateConfiguration(posterTemplate);
            if (template == null) {
                return null;
            }

            return new PosterTemplateConfiguration_5_0(template.getName(), template.getNumberOfItems());
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Lists every configuration, always passing null to the service, reduced to name, description
     * and type name.
     */
    @Override
    public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException {
        try {
            List<PrcConfiguration_5_0> retVal = new ArrayList<>();
            List<PricerPrcConfiguration> conf = prcService.getPrcConfigurations(null);

            for (PricerPrcConfiguration aconf : conf) {
                PrcConfiguration_5_0 config = new PrcConfiguration_5_0(
                        aconf.getName(),
                        aconf.getDescription(),
                        aconf.getType().name());
                retVal.add(config);
            }

            return retVal;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Invalid input from getPricerPrcConfiguration maps to ILLEGAL_ARGUMENT, while an unknown
     * configuration name raises RemoteException and ends as INTERNAL_SERVER_ERROR. The second
     * argument to generatePrc is always true; the generated result's name is returned.
     */
    @Override
    public String generatePrc(PrcConfiguration_5_0 prcConfiguration) throws RemoteException {
        try {
            PricerPrcConfiguration activeConfig = getPricerPrcConfiguration(prcConfiguration);
            return prcService.generatePrc(activeConfig, true).getName();
        } catch (IllegalArgumentException tmp) {
            log.warn("L44832 : Illegal arguments when generating PRC", tmp);
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Only the name of the client's configuration is used; description and type are ignored. The
     * server's list is scanned and the first exact, case-sensitive name match wins, so a client
     * asking for a name not in the list gets a RemoteException.
     */
    private PricerPrcConfiguration getPricerPrcConfiguration(PrcConfiguration_5_0 prcConfiguration) throws RemoteException {
        if (prcConfiguration == null || prcConfiguration.getName() == null) {
            throw new IllegalArgumentException("Configuration or its name cannot be null!");
        }
        PricerPrcConfiguration activeConfig = null;
        List<PricerPrcConfiguration> conf = prcService.getPrcConfigurations(null);
        /*Find the configuration that was asked for*/
        for (PricerPrcConfiguration aconf : conf) {
            if (aconf.getName().equals(prcConfiguration.getName())) {
                activeConfig = aconf;
                break;
            }
        }
        if (activeConfig == null) {
            throw new RemoteException("Unknown configuration.");
        }
        return activeConfig;
    }

    /**
     * Returns the status enum name for a PRC id; any failure, including an unknown id that makes
     * the service throw, yields null.
     */
    @Override
    public String getPrcStatus(String id) throws RemoteException {
        try {
            return prcService.getStatus(id).name();
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns the generated file bytes exactly as the service provides them.
     */
    @Override
    public byte[] getPrcFile(String id) throws RemoteException {
        try {
            return prcService.getPrcFile(id);
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A null batch is rejected with ILLEGAL_ARGUMENT. Otherwise the converted batch is saved and
     * the service's Integer result is returned.
     */
    @Override
    public Integer savePrintBatch(PrintBatch_5_0 printBatch_50) throws RemoteException {

        Integer res;

        try {
            if (printBatch_50 == null) {
                log.warn("L52775 : PrintBatch must be specified");
                apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
                return null;
            }
            PrintBatch printBatch = convertPrintBatch(printBatch_50);
            res = stickersService.savePrintBatch(printBatch);
            return res;
        } catch (Exception e) {
            log.error("L52776 : Error saving print batch.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Deletes one batch by wrapping its id in a single-element list for the batch-delete service.
     */
    @Override
    public String deletePrintBatch(int batchId) throws RemoteException {
        try {
            stickersService.deletePrintBatches(Collections.singletonList(batchId));
            return SUCCESS;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Prints an already stored batch: the PrintBatch carries the batch id, host name and printer
     * name, with the remaining constructor arguments null or 0. The false argument is the same as
     * in print.
     */
    @Override
    public String printByBatchId(int batchId, String printerName, String hostName) throws RemoteException {
        try {
            log.debug("L52777 : Public printByBatchId - batchId {} printerName {} hostname {}", batchId, printerName, hostName);
            PrintBatch printBatch = new PrintBatch(batchId, null, hostName, printerName, 0, null, null);
            stickersService.printStickers(printBatch, false);
            return SUCCESS;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A null batch is rejected. The batch is converted first, then its host and printer names are
     * overwritten with the call's arguments, so values carried in the transfer object are not
     * used.
     */
    @Override
    public String print(PrintBatch_5_0 printBatch_50, String printerName, String hostName) throws RemoteException {
        try {
            if (printBatch_50 == null) {
                log.warn("L52778 : PrintBatch must be specified");
                apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
                return null;
            }

            log.debug("L52779 : Public print - PrintBatch {} printerName {} hostname {}", printBatch_50, printerName, hostName);
            PrintBatch printBatch = convertPrintBatch(printBatch_50);
            printBatch.setHostName(hostName);
            printBatch.setPrinterName(printerName);
            stickersService.printStickers(printBatch, false);
            return SUCCESS;
        } catch (Exception e) {
            log.error("L52780 : Error when printing.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A batch the service returns as null is converted to null without setting an error.
     */
    @Override
    public PrintBatch_5_0 getPrintBatch(int batchId) throws RemoteException {
        try {
            return convertPrintBatch(stickersService.getPrintBatch(batchId));
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException {
        try {
            // The method reference resolves to the overload taking an internal PrintBatch, which
            // declares no checked exceptions and so can be used inside the stream.
            return stickersService.getAllPrintBatches().stream().map(this::convertPrintBatch).collect(Collectors.toList());
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public List<String> getAllPrinters() throws RemoteException {
        try {
            return printerConfigService.getPrinterNames();
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Passes both flags straight through and returns the service's Boolean result.
     */
    @Override
    public Boolean createPfiBackup(boolean includeItems, boolean includeLinks) throws RemoteException {
        try {
            return pfiBackupService.createPfiBackup(includeItems, includeLinks);
        } catch (Exception e) {
            log.error("L52781 : Pfi backup failed.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns the backup status string exactly as the service reports it.
     */
    @Override
    public String getPfiBackupStatus() throws RemoteException {
        try {
            return pfiBackupService.getStatus();
        } catch (Exception e) {
            log.error("L52782 : Pfi backup status failed.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Top-level fields are copied with the default converters. Requests are then rebuilt one by
     * one with a registry that turns 5.0 item and model ids into ItemId and ConfigId, and the
     * rebuilt list replaces whatever the plain copy set.
     */
    private PrintBatch convertPrintBatch(PrintBatch_5_0 printBatch_50) throws IllegalAccessException, InvocationTargetException {
        PrintBatch ret = new PrintBatch();
        BeanUtils.copyProperties(ret, printBatch_50);
        ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
        convertUtilsBean.register(new ItemIdConverter(), ItemId.class);
        convertUtilsBean.register(new ConfigIdConverter(), ConfigId.class);
        BeanUtilsBean beanUtilsBean = new BeanUtilsBean(convertUtilsBean);

        if (printBatch_50.getRequests() != null) {
            List<PrintRequest> printRequests = new ArrayList<>();
            for (PrintRequest_5_0 printRequest_50 : printBatch_50.getRequests()) {
                PrintRequest printRequest = new PrintRequest();
                beanUtilsBean.copyProperties(printRequest, printRequest_50);
                printRequests.add(printRequest);
            }
            ret.setRequests(printRequests);
        }
        return ret;
    }

    /**
     * One BeanUtilsBean with a Date converter is shared across all entries of the list.
     */
    private List<BaseStationInfo_5_0> convertBsInfoList(List<BasestationInfo> infoList) throws IllegalAccessException, InvocationTargetException {
        ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
        convertUtilsBean.register(new DateConverter(), Date.class);
        BeanUtilsBean beanUtils = new BeanUtilsBean(convertUtilsBean);
        List<BaseStationInfo_5_0> retVal = new ArrayList<>();
        for (BasestationInfo basestationInfo : infoList) {
            BaseStationInfo_5_0 baseStationInfoTmp = new BaseStationInfo_5_0();
            beanUtils.copyProperties(baseStationInfoTmp, basestationInfo);
            retVal.add(baseStationInfoTmp);
        }
        return retVal;
    }

    /**
     * The default String converter is removed and TransceiverStringConverter takes its place, so
     * every String-typed target property of a transceiver goes through that converter, together
     * with DateConverter for dates.
     */
    private List<TransceiverInfo_5_0> convertTranceivers(List<TransceiverInfo> transceivers) throws IllegalAccessException, InvocationTargetException {
        ConvertUtilsBean tmp = new ConvertUtilsBean();
        tmp.deregister(String.class);
        tmp.register(new DateConverter(), Date.class);
        tmp.register(new TransceiverStringConverter(), String.class);
        BeanUtilsBean beanUtils = new BeanUtilsBean(tmp);
        List<TransceiverInfo_5_0> retVal = new ArrayList<>();
        for (TransceiverInfo transceiverInfo : transceivers) {
            TransceiverInfo_5_0 transceiverInfoTmp = new TransceiverInfo_5_0();
            beanUtils.copyProperties(transceiverInfoTmp, transceiverInfo);
            retVal.add(transceiverInfoTmp);
        }
        return retVal;
    }

    /**
     * Null gives null. Properties whose name appears in the internal list are dropped, and each
     * SIC number is appended as a separate system-defined property. For example, two ordinary
     * properties and a SIC list of two codes yield four entries, the last two sharing the SIC id.
     */
    protected Item_5_0 convertItem(Item i) {
        if (i == null) {
            return null;
        }
        List<PropertyValue_5_0> tmp = new ArrayList<>(i.getItemProperties().size());

        // Read on every call; it is a List, so each property check is a linear scan of the
        // internal names.
        List<String> internalItemProperties = systemParameter.getStringList(SystemParameters.INTERNAL_ITEM_PROPERTIES);
        
        // Converts the non-internal properties in Item to public API properties
        for (ItemPropertyValue pv : i.getItemProperties().values()) {
            if (!internalItemProperties.contains(pv.getName().getName())) {               
                tmp.add(new PropertyValue_5_0(new PropertyId_5_0(pv.getName().getName(), pv.getNumber()), pv.getValue()));
            }        
        }

        if (i.getSicList() != null) {

            ItemPropertyId sicNumberId = SystemDefinedItemProperty.SIC_NUMBER.getDefaultItemPropertyId();

            // Add all SIC numbers as separate system defined item properties
            for (String sicNumber : i.getSicList()) {
                tmp.add(new PropertyValue_5_0(new PropertyId_5_0(sicNumberId.getName(), sicNumberId.getNumber()), sicNumber));
            }
        }

        return new Item_5_0(i.getItemId().getItemId(), tmp);
    }

    /**
     * Properties are keyed by name in a HashMap, so when two entries share a name only the later
     * one is kept. A property sent with only a number gets its name from the item property
     * service; one with neither raises RemoteException.
     */
    private Item convertItem(Item_5_0 i50) throws RemoteException {
        Map<ItemPropertyName, ItemPropertyValue> itemProperties = new HashMap<>();
        for (PropertyValue_5_0 value_50 : i50.getItemProperties()) {
            String propName = value_50.getId().getName();
            if (propName == null) {
                if (value_50.getId().getNumber() == null) {
                    log.warn("L52783 : Both Name and number cannot be null.");
                    throw new RemoteException("Unable to update item. Both Name and number cannot be null.");
                }
                ItemProperty itemProperty = itemPropertyService.getProperty(value_50.getId().getNumber());
                propName = itemProperty.getId().getName();
            }
            ItemPropertyName itemPropertyName = new ItemPropertyName(propName);
            // The number may be null when only a name was sent; it is stored as given alongside
            // the value.
            itemProperties.put(itemPropertyName, new ItemPropertyValue(itemPropertyName, value_50.getId().getNumber(), value_50.getValue()));
        }
        return new Item(new ItemId(i50.getItemId()), itemProperties, null);
    }

    /**
     * Converts in list order; null elements become null entries through convertItem.
     */
    private List<Item_5_0> convertItemList(List<Item> items) {
        List<Item_5_0> res = new ArrayList<>(items.size());

        for (Item i : items) {
            res.add(convertItem(i));
        }

        return res;
    }

    /**
     * Carries only barcode, ESL properties and item order. Null lists in the 5.0 object leave the
     * corresponding internal fields untouched.
     */
    private ESL convertEsl(ESL_5_0 esl_50) {
        ESL esl = new ESL();
        esl.setBarcode(esl_50.getBarcode());
        if (esl_50.getEslProperties() != null) {
            esl.setEslProperties(convertPropertyValue_5_0(esl_50.getEslProperties()));
        }

        if (esl_50.getItemOrder() != null) {
            esl.setItemOrder(convertItemOrder_5_0(esl_50.getItemOrder()));
        }

        return esl;
    }

    /**
     * Null selects the undefined group; any other name is resolved by the link department service.
     */
    private LinkTrxGroup getTrxGroup(String linkDeptName) {
        if (linkDeptName == null) {
            return LinkTrxGroup.undefined();
        } else {
            return linkDepartmentService.getLinkTrxGroupForDepartment(linkDeptName);
        }
    }

    /**
     * Link property ids are resolved through convertToPropertyId. When two entries resolve to the
     * same id, the later value wins, and values must be non-null because Collectors.toMap rejects
     * null values.
     */
    private List<ItemOrder> convertItemOrder_5_0(List<ItemOrder_5_0> itemOrder50) {
        List<ItemOrder> itemOrders = new ArrayList<>();
        for (ItemOrder_5_0 itemOrder_50 : itemOrder50) {
            Map<ItemPropertyId, Object> linkProperties = 
                    itemOrder_50.getLinkProperties().stream().collect(
                    Collectors.toMap(this::convertToPropertyId, PropertyValue_5_0::getValue, (v1, v2) -> v2));

            itemOrders.add(
                    new ItemOrder(itemOrder_50.getPosition(), itemOrder_50.getItemId(), new LinkProperties(linkProperties)));
        }
        return itemOrders;
    }

    /**
     * The number takes precedence over the name; when both are null the id is null and becomes a
     * null map key.
     */
    private ItemPropertyId convertToPropertyId(PropertyValue_5_0 pv50) {
        PropertyId_5_0 id = pv50.getId();
        if (id.getNumber() != null) {
            return itemPropertyService.getProperty(id.getNumber()).getId();
        } else if (id.getName() != null) {
            return itemPropertyService.getProperty(id.getName()).getId();
        }
        return null;
    }

    /**
     * Copies name, number and value one to one without consulting the property service.
     */
    private List<PropertyValue> convertPropertyValue_5_0(List<PropertyValue_5_0> eslProperties_50) {
        List<PropertyValue> eslProperties = new ArrayList<>();
        for (PropertyValue_5_0 propertyValue_50 : eslProperties_50) {
            eslProperties.add(new PropertyValue(new PropertyId(propertyValue_50.getId().getName(), propertyValue_50.getId().getNumber()), propertyValue_50.getValue()));
        }
        return eslProperties;
    }

    /**
     * Copies name, number and value one to one, keeping order.
     */
    private List<PropertyValue_5_0> convertPropertyValue(List<PropertyValue> values) {
        List<PropertyValue_5_0> retVal = new ArrayList<>();
        for (PropertyValue value : values) {
            retVal.add(new PropertyValue_5_0(new PropertyId_5_0(value.getId().getName(), value.getId().getNumber()), value.getValue()));
        }
        return retVal;
    }

    /**
     * First builds a lookup keyed by basestation name concatenated with each transceiver's
     * address, using getTransceivers for every basestation.
     */
    private List<SubcellInfo_5_0> convertToSubcells(List<LinkDepartment> linkDepartmentList) throws RemoteException {
        List<SubcellInfo_5_0> tmp = new ArrayList<>(linkDepartmentList.size());

        Map<String, TransceiverInfo_5_0> transceiverInfoList_50_tmp = new HashMap<>();
        for (BasestationInfo bsInfo : infrastructureService.getAllBasestationInfos()) {
            List<TransceiverInfo_5_0> transceiverInfoList = getTransceivers(bsInfo.getName());
            for (TransceiverInfo_5_0 transceiverInfo_50 : transceiverInfoList) {
                transceiverInfoList_50_tmp.put(bsInfo.getName() + transceiverInfo_50.getAddress(), transceiverInfo_50);
            }
        }

        for (LinkDepartment linkDepartment : linkDepartmentList) {
            List<TransceiverInfo_5_0> transceiverInfoList_50 = new ArrayList<>();
            for (TrxProperties trx : linkDepartment.getTrxSet()) {
                // The department side builds its key as basestation name, port number, a colon,
                // then cable index. For basestation BS1, port 2 and cable 3 that is "BS12:3",
                // which matches only if the address string has the same port:cable form; an
                // unmatched key adds a null entry.
                transceiverInfoList_50.add(transceiverInfoList_50_tmp.get(
                        linkDepartment.getBSName() + trx.getAddress().getPortNoForDB() + ":" + trx.getAddress().getCableIndexForDB()));
            }
            // The fifth argument is always false for every subcell built here.
            tmp.add(new SubcellInfo_5_0(
                    linkDepartment.getId(),
                    linkDepartment.getAlias(),
                    linkDepartment.getBSName(),
                    linkDepartment.isBackoffice(),
                    false,
                    transceiverInfoList_50
            ));
        }

        return tmp;
    }

    /**
     * Null gives null. Each request is reduced to its item id string, model id value and copy
     * count, and batch id, name and user id are carried over.
     */
    private PrintBatch_5_0 convertPrintBatch(PrintBatch pb) {
        if (pb == null) {
            return null;
        }
        List<PrintRequest> reqList = pb.getRequests();
        List<PrintRequest_5_0> reqList_50 = new ArrayList<>(reqList.size());
        for (PrintRequest req : reqList) {
            PrintRequest_5_0 req_50 = new PrintRequest_5_0(req.getItemId().getItemId(), req.getModelId().getId(), req.getNumOfCopies());
            reqList_50.add(req_50);
        }
        return new PrintBatch_5_0(pb.getBatchId(), pb.getBatchName(), pb.getUserID(), reqList_50);
    }

    /**
     * Triggers a refresh of all labels, always passing true to the service.
     */
    @Override
    public String refreshAllLabels() throws RemoteException {
        try {
            pricerLabelService.refreshAllLabels(true);
            return SUCCESS;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public String refreshLabels(Collection<String> barcodes) throws RemoteException {
        try {

            if (barcodes == null) {
                log.warn("L52784 : Barcodes must be specified");
                apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
                return null;
            }

            // Every barcode is validated before the single service call, so one invalid barcode
            // rejects the whole request with ILLEGAL_ARGUMENT and no label is refreshed.
            Collection<ValidESLBarcode> eslBarcodes = new ArrayList<>(barcodes.size());
            for (String eslBarcode : barcodes) {
                eslBarcodes.add(new ValidESLBarcode(eslBarcode));
            }

            pricerLabelService.updateBarcodes(eslBarcodes);
            return SUCCESS;
        } catch (InvalidBarcodeException e) {
            apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }


    /**
     * Null is rejected; otherwise the ids are wrapped as ItemId and passed on in one call.
     */
    @Override
    public String refreshLinkedLabels(Collection<String> itemIds) throws RemoteException {
        try {
            if (itemIds == null) {
                log.warn("L52785 : ItemIds must be specified");
                apiErrorHandler.setLastError(ApiErrorCodes.ILLEGAL_ARGUMENT);
                return null;
            }
            Collection<ItemId> itemIdsTmp = new ArrayList<>(itemIds.size());
            itemIdsTmp.addAll(itemIds.stream().map(ItemId::new).collect(Collectors.toList()));
            pricerLabelService.refreshItems(itemIdsTmp);
            return SUCCESS;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns the data of the last backup file as the service provides it.
     */
    @Override
    public byte[] getPfiBackup() throws RemoteException {
        try {
            return pfiBackupService.getLastBackupFileData();
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns only the ids of properties whose source type is LABEL.
     */
    @Override
    public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException {
        try {
            List<ItemProperty> properties = itemPropertyService.getProperties();
            return getProp50(properties, ItemPropertyId.ItemPropertySourceType.LABEL);
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException {
        try {
            List<ItemProperty> properties = itemPropertyService.getProperties();
            return getProp50(properties, ItemPropertyId.ItemPropertySourceType.LINK);
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Keeps input order and selects properties whose id source type equals the given one,
     * returning their name and number.
     */
    private List<PropertyId_5_0> getProp50(List<ItemProperty> data, ItemPropertyId.ItemPropertySourceType type) throws RemoteException {
        List<PropertyId_5_0> res = new ArrayList<>(data.size());
        for (ItemProperty itemProperty : data) {
            if (itemProperty.getId().getSourceType() == type) {
                res.add(new PropertyId_5_0(itemProperty.getId().getName(), itemProperty.getId().getNumber()));
            }
        }
        return res;
    }

    @Override
    public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException {
        try {
            List<ItemProperty> properties = itemPropertyService.getProperties();
            return getProp50(properties, ItemPropertyId.ItemPropertySourceType.ITEM);
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A RemoteException thrown here is caught by the calling method's generic handler, so invalid
     * paging shows as INTERNAL_SERVER_ERROR. Page and size of 0 pass this check.
     */
    private void verifyPage(Page_5_0 page) throws RemoteException {
        if (page == null) {
            log.error("L44525 : Page cannot be null.");
            throw new RemoteException("Page cannot be null.");
        }
        if (page.getPage() < 0) {
            log.error("L44526 : Page number cannot be less then 0.");
            throw new RemoteException("Page number cannot be less then 0.");
        }
        if (page.getSize() < 0) {
            log.error("L44527 : Page size cannot be less then 0.");
            throw new RemoteException("Page size cannot be less then 0.");
        }
    }

    /**
     * One 5.0 item per pick list item, carrying requested and actual ids, count, replacement flag,
     * comment and pick time.
     */
    private List<PickListItem_5_0> convertPickListItems(List<PickListItem> items) {
        List<PickListItem_5_0> result = new ArrayList<>(items.size());
        for (PickListItem item : items) {
            result.add(new PickListItem_5_0(
                    item.getItemId(),
                    item.getNumberOfItems(),
                    item.isAllowReplacement(),
                    item.getComment(),
                    item.getActualItemIds(),
                    item.getPickTime()
            ));
        }
        return result;
    }

    private PickList_5_0 convertPickList(PickList pl) {
        if (pl == null) {
            return null;
        }
        // The status is exposed as its enum ordinal, which matches the int that getPickLists
        // resolves back into a PickListStatus.
        return new PickList_5_0(pl.getId(), pl.getOrderNumber(), pl.getCreated(), pl.getChanged(), pl.getPickUpTime(),
                pl.getStatus().ordinal(), pl.getOutputFileName(), convertPickListItems(pl.getItems()));
    }

    /**
     * Fetches one page of lists for the resolved status, sorted ascending by pickUpTime and then
     * created. The page index follows Spring Data's zero-based numbering, and only that page's
     * content is returned.
     */
    @Override
    public List<PickList_5_0> getPickLists(Page_5_0 page_50, int status) throws RemoteException {
        try {
            verifyPage(page_50);

            Page<PickList> pages = pickListService.getPickLists(
                    new PageRequest(page_50.getPage(), page_50.getSize(), Sort.Direction.ASC, "pickUpTime", "created"),
                    PickListStatus.resolve(status));

            List<PickList_5_0> result = new ArrayList<>(pages.getNumberOfElements());
            for (PickList pick : pages) {
                result.add(convertPickList(pick));
            }

            return result;
        } catch (NotLicensedException e) {
            log.warn("L44889 : License for pick lists is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            log.error("L44522 : Failed to get pick lists. " + e.getMessage());
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns the converted pick list, or null with no error when the service returns none.
     */
    @Override
    public PickList_5_0 getPickList(String pickUpListId) throws RemoteException {
        try {
            return convertPickList(pickListService.getPickList(pickUpListId));
        } catch (NotLicensedException e) {
            log.warn("L52804 : License for pick lists is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Each validation failure throws RemoteException, which the generic catch turns into
     * INTERNAL_SERVER_ERROR rather than ILLEGAL_ARGUMENT. Every item needs an item id and a count
     * of at least 1.
     */
    @Override
    public PickList_5_0 createPickList(String orderNumber, Date pickUpTime, String outputFileName,
                                       List<PickListItem_5_0> pickListItems) throws RemoteException {
        try {
            if (orderNumber == null || orderNumber.isEmpty()) {
                log.error("L44528 : Error when creating pick list. Invalid order number.");
                throw new RemoteException("Error when creating pick list. Invalid order number.");
            }

            if (pickUpTime == null) {
                log.error("L44529 : Error when creating pick list. Pick up time cannot be null.");
                throw new RemoteException("Error when creating pick list. Pick up time cannot be null.");
            }

            if (outputFileName == null || outputFileName.isEmpty()) {
                log.error("L44530 : Error when creating pick list. Invalid output file name.");
                throw new RemoteException("Error when creating pick list. Invalid output file name.");
            }

            if (pickListItems == null || pickListItems.isEmpty()) {
                log.error("L44531 : Error when creating pick list. Item list cannot be empty.");
                throw new RemoteException("Error when creating pick list. Item list cannot be empty.");
            }

            List<PickListItem> items = new ArrayList<>(pickListItems.size());
            for (PickListItem_5_0 i : pickListItems) {
                if (i.getItemId() == null) {
                    log.error("L44533 : Error when creating pick list. Item id cannot be null.");
                    throw new RemoteException("Error when creating pick list. Item id cannot be null.");
                }

                if (i.getNumberOfItems() <= 0) {
                    log.error("L44534 : Error when creating pick list. Number of items must be bigger then 0.");
                    throw new RemoteException("Error when creating pick list. Number of items must be bigger then 0.");
                }

                items.add(new PickListItem(null, i.getItemId(), i.getNumberOfItems(), i.isAllowReplacement(), i.getComment(), null, null, null));
            }

            // Created and changed are both set to the current time, and a new list always starts
            // in status NEW.
            PickList pickList = new PickList(null, orderNumber, new java.util.Date(), new java.util.Date(), pickUpTime,
                    PickListStatus.NEW, outputFileName, items);

            // Items can be tied to their parent list only after the list exists; each item's id,
            // actual item ids and pick time are cleared so the saved items start unpicked.
            for (PickListItem item : items) {
                item.setId(null);
                item.setActualItemIds(null);
                item.setPickTime(null);
                item.setPickList(pickList);
            }

            return convertPickList(pickListService.savePickList(pickList));
        } catch (NotLicensedException e) {
            log.warn("L52805 : License for pick lists is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Removes by id and returns SUCCESS; a missing licence maps to NOT_LICENSED.
     */
    @Override
    public String removePickList(long pickListId) throws RemoteException {
        try {
            pickListService.removePickList(pickListId);
            return SUCCESS;
        } catch (NotLicensedException e) {
            log.warn("L52806 : License for pick lists is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * On any failure the error is recorded and null is returned, so the task list of a converted
     * result can contain null entries.
     */
    private TaskToLightListTask_5_0 convertTaskToLightListTask(TaskToLightListTask ttlt) {
        try {
            return new TaskToLightListTask_5_0(ttlt.getProperty().getName(), ttlt.getValues());
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Pairs each item's task values with their tasks by id. For values {7: "x"} and tasks with ids
     * 5 and 7, one value is produced for task 7; a value whose id matches no task is dropped.
     */
    private List<TaskToLightListItem_5_0> convertTaskToLightListItems(List<TaskToLightListItem> items, List<TaskToLightListTask> tasks) {
        try {
            List<TaskToLightListItem_5_0> result = new ArrayList<>(items.size());
            for (TaskToLightListItem item : items) {
                List<TaskToLightListTaskValue_5_0> taskValues = new ArrayList<>();

                if (item.getTaskValues() != null) {
                    for (Map.Entry<Long, String> value : item.getTaskValues().entrySet()) {
                        for (TaskToLightListTask task : tasks) {
                            if (task.getId().equals(value.getKey())) {
                                TaskToLightListTask_5_0 toConvert = convertTaskToLightListTask(task);
                                taskValues.add(new TaskToLightListTaskValue_5_0(toConvert, value.getValue()));
                                break;
                            }
                        }
                    }
                }

                result.add(new TaskToLightListItem_5_0(
                        item.getItemId(),
                        item.getStatus().ordinal(),
                        item.getStatusUpdatedTime(),
                        taskValues
                ));
            }
            return result;
        } catch (NotLicensedException e) {
            log.warn("L52807 : License for task to light is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Null gives null. Source, status and item status are exposed as enum ordinals, and each task
     * is converted once for the list and again for every value that refers to it.
     */
    private TaskToLightList_5_0 convertTaskToLightList(TaskToLightList ttl) {
        try {
            if (ttl == null) {
                return null;
            }

            List<TaskToLightListTask_5_0> tasks = new ArrayList<>(ttl.getTasks().size());
            for (TaskToLightListTask task : ttl.getTasks()) {
                tasks.add(convertTaskToLightListTask(task));
            }

            return new TaskToLightList_5_0(ttl.getId(), ttl.getName(), ttl.getSource().ordinal(), ttl.getCreated(),
                    ttl.getChanged(), ttl.getStatus().ordinal(), ttl.getOutputFileName(),
                    convertTaskToLightListItems(ttl.getItems(), ttl.getTasks()), tasks);
        } catch (NotLicensedException e) {
            log.warn("L52808 : License for task to light is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns one page of lists for the resolved status, newest first by created date; each list
     * is converted in full.
     */
    @Override
    public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page_50, int status) throws RemoteException {
        try {
            verifyPage(page_50);

            Page<TaskToLightList> pages = taskToLightService.getTaskToLightLists(
                    new PageRequest(page_50.getPage(), page_50.getSize(), Sort.Direction.DESC, "created"),
                    TaskToLightListStatus.resolve(status));

            List<TaskToLightList_5_0> result = new ArrayList<>(pages.getNumberOfElements());
            for (TaskToLightList ttl : pages) {
                result.add(convertTaskToLightList(ttl));
            }

            return result;
        } catch (NotLicensedException e) {
            log.warn("L52809 : License for task to light is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            log.error("L44535 : Failed to get task to light lists. " + e.getMessage());
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns the converted list, or null when the service returns none.
     */
    @Override
    public TaskToLightList_5_0 getTaskToLightList(long id) throws RemoteException {
        try {
            return convertTaskToLightList(taskToLightService.getTaskToLightList(id));
        } catch (NotLicensedException e) {
            log.warn("L52810 : License for task to light is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Name, output file name, item ids and tasks must all be present and non-empty; violations end
     * as INTERNAL_SERVER_ERROR through the generic catch.
     */
    @Override
    public TaskToLightList_5_0 createTaskToLightList(String name, String outputFileName, List<String> itemIds,
                                                     List<TaskToLightListTask_5_0> taskToLightListTasks) throws RemoteException {
        try {
            if (name == null || name.isEmpty()) {
                log.error("L44518 : Error when creating task to light list. No list name given.");
                throw new RemoteException("Error when creating task to light list. No list name given.");
            }

            if (outputFileName == null || outputFileName.isEmpty()) {
                log.error("L44519 : Error when creating task to light list. Invalid output file name.");
                throw new RemoteException("Error when creating task to light list. Invalid output file name.");
            }

            if (itemIds == null || itemIds.isEmpty()) {
                log.error("L44520 : Error when creating task to light list. Item id list cannot be empty.");
                throw new RemoteException("Error when creating task to light list. Item id list cannot be empty.");
            }

            if (taskToLightListTasks == null || taskToLightListTasks.isEmpty()) {
                log.debug("L44521 : Error when creating task to light list. Task list cannot be empty.");
                throw new RemoteException("Error when creating task to light list. Task list cannot be empty.");
            }

            List<TaskToLightListTask> tasks = new ArrayList<>(taskToLightListTasks.size());
            List<ItemProperty> allProperties = itemPropertyService.getProperties();

            for (TaskToLightListTask_5_0 t : taskToLightListTasks) {
                ItemProperty property = null;

                // Each task's property must match an existing item property by exact name; the
                // first match supplies the property's source type.
                for (ItemProperty ip : allProperties) {
                    if (ip.getName().equals(t.getProperty())) {
                        property = ip;
                        break;
                    }
                }

                if (property == null) {
                    log.error("L44517 : Error when creating task to light list. Unknown task property.");
                    throw new RemoteException("Error when creating task to light list. Unknown task property.");
                }

                // The new task carries the property name, its source type and the client's values;
                // its other constructor arguments are null.
                tasks.add(new TaskToLightListTask(null, new ItemPropertyName(property.getName()), property.getId().getSourceType(),
                        t.getValues(), null));
            }

            return convertTaskToLightList(taskToLightService.createTaskToLightList(name, outputFileName, itemIds, tasks));
        } catch (NotLicensedException e) {
            log.warn("L52811 : License for task to light is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    @Override
    public String removeTaskToLightList(long taskLightListId) throws RemoteException {
        try {
            taskToLightService.removeTaskToLightList(taskLightListId);
            return SUCCESS;
        } catch (NotLicensedException e) {
            log.warn("L52812 : License for task to light is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Barcode, colour and both flags go straight to the service, and the result enum's name is
     * returned.
     */
    @Override
    public String flashLedOn(String barcode, int hexColour, boolean secure, boolean fromApi) throws RemoteException {
        try {
            return pricerLabelService.flashLedOn(barcode, hexColour, secure, fromApi).name();
        } catch (NotLicensedException e) {
            log.warn("L44819 : License for flash led is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Returns the result enum name; a missing licence maps to NOT_LICENSED.
     */
    @Override
    public String flashLedOff(String barcode, boolean fromApi) throws RemoteException {
        try {
            return pricerLabelService.flashLedOff(barcode, fromApi).name();
        } catch (NotLicensedException e) {
            log.warn("L44818 : License for flash led is missing.");
            apiErrorHandler.setLastError(ApiErrorCodes.NOT_LICENSED);
            return null;
        } catch (Exception e) {
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * Reading the error also resets it, so calling getLastError twice in a row returns the code
     * only the first time.
     */
    @Override
    public String getLastError() throws RemoteException {
        return apiErrorHandler.getAndResetLastError();
    }
}
