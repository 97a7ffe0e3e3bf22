/*
 * Serves version 4.7 of the public API over RMI. Each remote method takes the *_4_7 transfer
 * objects, or plain strings and numbers, that a client sends and turns them into internal domain
 * types. It then calls one or more of the services given to the constructor and turns the results
 * back into *_4_7 objects. Most shape changes use Commons BeanUtils property copying, with a fresh
 * ConvertUtilsBean built per call for the type conversions each pair of classes needs, and
 * hand-written loops for lists and nested values. Property names pass through two helpers that
 * swap the internal PLLOCATION name with the public LOCATIONID name in each direction. Checked
 * failures are mostly rethrown as RemoteException, while link and unlink calls report problems as
 * a returned status name.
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

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.general.UpdateStatus;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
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
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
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
import se.tortevio.interfaces.public_4_7.BaseStationInfo_4_7;
import se.tortevio.interfaces.public_4_7.BasicServerStatus_4_7;
import se.tortevio.interfaces.public_4_7.Dimension_4_7;
import se.tortevio.interfaces.public_4_7.ESLModel_4_7;
import se.tortevio.interfaces.public_4_7.ESLRoamInfo_4_7;
import se.tortevio.interfaces.public_4_7.ESLType_4_7;
import se.tortevio.interfaces.public_4_7.ESL_4_7;
import se.tortevio.interfaces.public_4_7.GlobalParameter_4_7;
import se.tortevio.interfaces.public_4_7.ItemESLLinkList_4_7;
import se.tortevio.interfaces.public_4_7.ItemESLLink_4_7;
import se.tortevio.interfaces.public_4_7.ItemOrder_4_7;
import se.tortevio.interfaces.public_4_7.Item_4_7;
import se.tortevio.interfaces.public_4_7.Limit_4_7;
import se.tortevio.interfaces.public_4_7.LinkInformation_4_7;
import se.tortevio.interfaces.public_4_7.PosterItem_4_7;
import se.tortevio.interfaces.public_4_7.PosterTemplateConfiguration_4_7;
import se.tortevio.interfaces.public_4_7.Poster_4_7;
import se.tortevio.interfaces.public_4_7.PrcConfiguration_4_7;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_4_7.PrintBatch_4_7;
import se.tortevio.interfaces.public_4_7.PrintRequest_4_7;
import se.tortevio.interfaces.public_4_7.PropertyId_4_7;
import se.tortevio.interfaces.public_4_7.PropertyValue_4_7;
import se.tortevio.interfaces.public_4_7.SubcellInfo_4_7;
import se.tortevio.interfaces.public_4_7.SystemVersion_4_7;
import se.tortevio.interfaces.public_4_7.TransceiverInfo_4_7;
import se.tortevio.interfaces.public_4_7.UpdateStatus_4_7;
import se.tortevio.interfaces.public_4_7.VersionEntry_4_7;
import se.tortevio.interfaces.rmi.converters.ConfigIdConverter;
import se.tortevio.interfaces.rmi.converters.DateConverter;
import se.tortevio.interfaces.rmi.converters.ESLRoamInfoPublicConverter;
import se.tortevio.interfaces.rmi.converters.EnumConverter;
import se.tortevio.interfaces.rmi.converters.ItemIdConverter;
import se.tortevio.interfaces.rmi.converters.PropertyIdConverter;
import se.tortevio.interfaces.rmi.converters.PropertyValueConverter;
import se.tortevio.interfaces.rmi.converters.PublicApiConverter;
import se.tortevio.interfaces.rmi.converters.TransceiverStringConverter;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.poster.PosterConfigurationServiceInternal;
import se.tortevio.poster.PosterService;
import se.tortevio.prc_new.PrcServiceInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.printstickers.PrintStickersException;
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
import se.tortevio.util.VersionUtilInternal;

/**
 * A remote object that UnicastRemoteObject exports when it is constructed. It keeps only final
 * references to the services it delegates to, so the converter registries built inside single
 * calls are its only working state.
 */
public class PricerPublicAPIRmiImpl_4_7 extends UnicastRemoteObject implements PricerPublicAPI_4_7{

    /**
     * Two spellings of one location property. PLLOCATION is the name stored internally and
     * LOCATIONID is the one shown to 4.7 clients. Only the constant names are used, through
     * saveNamePreservingR47Behavior and returnNamePreservingR47Behavior.
     */
    public enum PlLocation47{
        PLLOCATION,
        LOCATIONID
    }
	private static final Logger	 log							= LogManager.getLogger(PricerPublicAPIRmiImpl_4_7.class.getName());

	protected static final long	 serialVersionUID	= 1L;
	/**
	 * Service references, set once by the constructor and never reassigned; each remote method
	 * delegates to one or more of them.
	 */
	private final ImageApiService                       imageApiService;
	private final BackOfficeServiceInternal							backOfficeService;
	private final ServerStatusServiceInternal            serverStatusService;
    private final PricerLabelServiceInternal             pricerLabelService;
    private final InfrastructureServiceInternal          infrastructureService;
	private final ESLSubsetServiceInternal               eslSubsetService;
	private final VersionUtilInternal                    versionUtil;
	private final ItemServiceInternal                    itemService;
	private final ServerPropertyServiceInternal          propertyService;
    private final BasicServerStatusService               basicServerStatusService;
    private final ReportServiceInternal					 reportService;
    private final PosterConfigurationServiceInternal	 posterConfigurationService;
    private final ESLConfigurationServiceInternal		eslConfigService;
    private final PosterService							posterService;
    private final PrcServiceInternal					prcService;
    private final StickersServiceInternal				stickersService;
    private final PrinterConfigurationServiceInternal	printerConfigService;
    private final PfiBackupServiceInternal				pfiBackupService;
	private final ItemPropertyServiceInternal			itemPropertyService;
    private final LinkDepartmentService                  linkDepartmentService;
	/**
	 * Supplies the INTERNAL_ESL_PROPERTIES and INTERNAL_ITEM_PROPERTIES lists that decide which
	 * property names are hidden from 4.7 clients.
	 */
	private final SystemParameterInternal systemParameter;


    /**
     * Stores each service reference as given, with no null checks, so a null service shows up only
     * when a method that uses it is called. The declared RemoteException comes from the implicit
     * UnicastRemoteObject constructor, which exports this object.
     */
    public PricerPublicAPIRmiImpl_4_7(final ImageApiService imageApiService,
                              final BackOfficeServiceInternal backOfficeService,
                              final ServerStatusServiceInternal serverStatusService,
                              final PricerLabelServiceInternal pricerLabelService,
                              final InfrastructureServiceInternal infrastructureService,
                              final ESLSubsetServiceInternal eslSubsetService,
                              final VersionUtilInternal versionUtil,
                              final ItemServiceInternal itemService,
                              final ServerPropertyServiceInternal propertyService,
                              final BasicServerStatusService basicServerStatusService,
                              final ReportServiceInternal reportService,
                              final PosterConfigurationServiceInternal  posterConfigurationService,
                              final ESLConfigurationServiceInternal eslConfigService,
                              final PosterService posterService,
                              final PrcServiceInternal prcService,
                              final StickersServiceInternal stickersService,
                              final PrinterConfigurationServiceInternal	printerConfigService,
                              final PfiBackupServiceInternal pfiBackupService,
							  final ItemPropertyServiceInternal itemPropertyService,
							  final LinkDepartmentService linkDepartmentService,
							  SystemParameterInternal systemParameter) throws RemoteException {
		this.imageApiService                       = imageApiService;
		this.backOfficeService                     = backOfficeService;
		this.serverStatusService                   = serverStatusService;
		this.pricerLabelService                    = pricerLabelService;
		this.infrastructureService                 = infrastructureService;
		this.eslSubsetService                      = eslSubsetService;
        this.versionUtil                           = versionUtil;
        this.itemService                           = itemService;
		this.propertyService                       = propertyService;
        this.basicServerStatusService              = basicServerStatusService;
        this.reportService						   = reportService;
        this.posterConfigurationService			   = posterConfigurationService;
        this.eslConfigService					   = eslConfigService;
        this.posterService						   = posterService;
        this.prcService							   = prcService;
        this.stickersService					   = stickersService;
        this.printerConfigService				   = printerConfigService;
        this.pfiBackupService					   = pfiBackupService;
		this.itemPropertyService 				   = itemPropertyService;
        this.linkDepartmentService                 = linkDepartmentService;
		this.systemParameter = systemParameter;
    }


	/**
	 * Check if server is alive on client
	 *
	 * @param levelId
	 * @return true/false
	 * @throws RemoteException
	 */
	@Override
	public boolean isAlive(final int levelId) throws RemoteException{
		// The numeric level is first turned into a ServerStatusCheckLevel. An
		// IllegalArgumentException from that step or from the check itself reaches the client as a
		// RemoteException that keeps the message and the cause.
		try {
			return serverStatusService.isAlive(ServerStatusCheckLevel.resolve(levelId));
		} catch (final IllegalArgumentException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}
	
	@Override
	public String link(final String itemId, final String eslId, LinkInformation_4_7 eslInfo) throws RemoteException {
	    // A fresh converter registry is built per call so the custom converters below apply only
	    // to this copy. The ItemId, ConfigId, PropertyValue and PropertyId converters let
	    // copyProperties fill the typed internal fields from the 4.7 bean.
	    ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
	    convertUtilsBean.register(new ItemIdConverter(), ItemId.class);
	    convertUtilsBean.register(new ConfigIdConverter(), ConfigId.class);
	    // The Boolean and Integer converters are registered with a null default. A missing or
	    // unconvertible value therefore stays null instead of becoming false or 0, so optional
	    // link settings the client leaves unset remain unset.
	    convertUtilsBean.register(new BooleanConverter(null), Boolean.class);
	    convertUtilsBean.register(new IntegerConverter(null), Integer.class);
	    convertUtilsBean.register(new PropertyValueConverter(PublicApiConverter.Version.R4_7), PropertyValue.class);
	    convertUtilsBean.register(new PropertyIdConverter(PublicApiConverter.Version.R4_7), PropertyId.class);
	    
	    // A missing link information object is replaced by an empty one, so a plain item-to-label
	    // link needs only the two ids.
	    if(eslInfo == null){
	        eslInfo = new LinkInformation_4_7();
	    }
	    log.debug("D90161 : Public link - itemId {} barcode {} Link information {}", itemId, eslId, eslInfo);
		final LinkInformation li = new LinkInformation();
		
        
		BeanUtilsBean beanUtilsBean = new BeanUtilsBean(convertUtilsBean);
        try {
			// copyProperties copies every matching readable property onto li. eslProperties is
			// then reset and rebuilt because the 4.7 list holds PropertyValue_4_7 elements, which
			// are copied one by one into PropertyValue objects. When the client sends no ESL
			// properties, the field stays null.
			beanUtilsBean.copyProperties(li, eslInfo);
            li.setEslProperties(null);
            if(eslInfo.getEslProperties() != null) {
                final List<PropertyValue> eslProperties = new ArrayList<>();
                for(final PropertyValue_4_7 eslProperty_47: eslInfo.getEslProperties()){
                    final PropertyValue eslProperty = new PropertyValue();
                    
                    beanUtilsBean.copyProperties(eslProperty, eslProperty_47);
                    eslProperties.add(eslProperty);
                }
                li.setEslProperties(eslProperties);
            }
            // Through getTrxGroup, a null home subcell id gives LinkTrxGroup.undefined(); any
            // other id is resolved by the link department service.
            li.setLinkTrxGroup(getTrxGroup(eslInfo.getHomeSubcellId()));
			// Set after the bean copy, so the fixed value 500 replaces any timeout the copy may
			// have filled. unlink passes the same value directly.
			li.setTimeout(500);
            // Both outcomes are reported as enum names: the result code of a completed link, or
            // the error cause carried by a LinkError. Clients therefore compare strings rather
            // than catch exceptions, and only bean-copy failures become RemoteException.
            return pricerLabelService.link(new ItemId(itemId), new ESLBarcode(eslId), li).getResultCode().name();
        } catch (LinkError e) {
            return e.getErrorCause().name();

        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("E66019 : Error when copying properties.", e);
            throw new RemoteException("Error when copying properties: " + e.getMessage());
        } 
	}

    /**
     * Shared by link, unlink and unlinkItem to turn an optional subcell id into a transceiver
     * group; null means no specific group.
     */
    private LinkTrxGroup getTrxGroup(String subcellId)
    {
        if (subcellId == null) {
            return LinkTrxGroup.undefined();
        } else {
            return linkDepartmentService.getLinkTrxGroupForDepartment(subcellId);
        }
    }

	@Override
	public String unlink(final String eslId, final String linkSubcellId, Integer linkOrder){
	    log.debug("D90162 : Public unlink - barcode {} homeSubcellId {} Link position {}", eslId, linkSubcellId, linkOrder);
		try {
			// Uses the same status-string convention as link. linkOrder is passed through
			// unchanged, including null.
			return pricerLabelService.unlink(new ESLBarcode(eslId), getTrxGroup(linkSubcellId), linkOrder, 500).getResultCode().name();
		} catch (LinkError e) {
		    return e.getErrorCause().name();
		}
	}

	@Override
	public String unlinkItem(final String itemId, final String linkSubcellId) {
	    log.debug("D90163 : Public unlinkItem - itemId {} homeSubcellId {}", itemId, linkSubcellId);
	    try {
            ItemId id = new ItemId(itemId);
            // Removes the item's links within the resolved subcell group. A LinkError is returned
            // as its cause name, not thrown.
            return pricerLabelService.unlinkItem(id, getTrxGroup(linkSubcellId)).getResultCode().name();
        } catch (LinkError e) {
            return e.getErrorCause().name();
        }
	}

	@Override
	public List<BaseStationInfo_4_7> getAllBasestations() throws RemoteException {
		try {
			// Each BasestationInfo is copied into a BaseStationInfo_4_7, with dates handled by
			// DateConverter. A copy failure becomes a RemoteException that carries only the
			// message.
			return convertBsInfoList(infrastructureService.getAllBasestationInfos());
		} catch ( IllegalAccessException | InvocationTargetException e) {
		    log.error("E52132 : Error when copying properties.", e);
		    throw new RemoteException("Can not get base stations: " + e.getMessage());
		}
	}

	@Override
	public List<TransceiverInfo_4_7> getTransceivers(final String baseStationId) throws RemoteException {
		try {
			// IllegalArgumentException is caught together with the copy failures. An error of that
			// type from the service or from TransceiverStringConverter therefore also reaches the
			// client as RemoteException.
			return convertTranceivers(infrastructureService.getTransceivers(baseStationId));
		} catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
		    log.error("E52134 : Error when copying properties.", e);
		    throw new RemoteException("Can not get transceivers: " +e.getMessage());
		}

	}
	
	@Override
	public List<SubcellInfo_4_7> getAllSubcells() throws RemoteException {
	    // Loads all departments, then convertToSubcells matches each department's transceivers
	    // against the transceivers of every base station.
	    final List<LinkDepartment> departments = linkDepartmentService.getAllDepartments();
		return convertToSubcells(departments);
	}

	/**
	 * Get number of esls in the selected subset
	 *
	 * @param subsetID
	 * @return number of esls
	 */
	@Override
	public int getNoOfESLs(final int subsetID){
		// The subset id must be one that ESLSubset.resolve accepts; the count comes from the
		// subset service for that subset.
		return eslSubsetService.getNof(ESLSubset.resolve(subsetID));
	}


	/**
	 * Get a list of esl based on limit and esl subset
	 *
	 * @param limit47
	 * @param subsetID
	 * @return list of barcodes
	 * @throws RemoteException
	 */
	@Override
	public List<String> getESLs(final Limit_4_7 limit47, final int subsetID) throws RemoteException{

		// Stays null when the client sends no limit, and the subset service is then called with
		// null. Otherwise the 4.7 limit fields are copied by name into an internal Limit.
		Limit pojoInternalLimit = null;
		if(limit47 != null){
			pojoInternalLimit = new Limit();
			try {
				BeanUtils.copyProperties(pojoInternalLimit, limit47);
			} catch (IllegalAccessException | InvocationTargetException e) {
	            log.error("E66005 : Error when copying properties.", e);
	            throw new RemoteException("Error when copying properties: " + e.getMessage());
			}
		}

		final List<ValidESLBarcode> barcodeList = eslSubsetService.getSubset(pojoInternalLimit, ESLSubset.resolve(subsetID), false);

		// Only the barcode strings of the ValidESLBarcode results are returned, in the order the
		// service gave them.
		return barcodeList.stream().map(ValidESLBarcode::getBarcode).collect(Collectors.toList());
	}

	/**
	 * Get ESL given its barcode.
	 *
	 * @param eslId
	 * @return the esl, or null
	 * @throws RemoteException
	 */
	@Override
	public ESL_4_7 getESL(final String eslId) throws RemoteException {
		try {
			// The ESLBarcode constructor or the service may raise InvalidBarcodeException. When
			// the service returns null, convertEsl passes null on to the client instead of raising
			// an error.
			final ESL esl = pricerLabelService.getESL(new ESLBarcode(eslId));
			return convertEsl(esl);
		} catch (InvalidBarcodeException e) {
			throw new RemoteException("Invalid barcode, message: " + e.getMessage());

        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("L65674 : Error when copying properties.", e);
            throw new RemoteException("Error printing: " + e.getMessage());

        } catch (UnknownDeviceTypeException e) {
            throw new RemoteException("Unknown Device Type, message: " + e.getMessage());
        }
	}

	/**
	 * Get the system version
	 * @return system version
	 * @throws RemoteException
	 */
	@Override
	public SystemVersion_4_7 getSystemVersion() throws RemoteException {
	    // The internal system version is copied property by property. Properties that are not
	    // writable on the 4.7 object are skipped by copyProperties.
	    SystemVersion_4_7 v47 = null;
		try {
			v47 = new SystemVersion_4_7();
			BeanUtils.copyProperties(v47, versionUtil.getSystemVersion());
		} catch (IllegalAccessException | InvocationTargetException e) {
	        log.error("E52135 : Error when copying properties.", e);
	        throw new RemoteException("Error getting server version: " +e.getMessage());
		}
		return v47;
	}


	@Override
    public List<VersionEntry_4_7> getServerJarVersions() throws RemoteException {
        // Entries are converted one at a time, and the first copy failure aborts the whole call. A
        // client therefore gets either every version entry or an exception.
        final List<VersionEntry> serverVersions = versionUtil.getServerJarVersions();
        final List<VersionEntry_4_7> versions47 = new ArrayList<>();

        for(final VersionEntry version : serverVersions) {
            VersionEntry_4_7 version47 = new VersionEntry_4_7();
            try {
                BeanUtils.copyProperties(version47, version);
            } catch (IllegalAccessException | InvocationTargetException e) {
                log.error("L66001 : Error when copying properties.", e);
                throw new RemoteException("Error printing: " +e.getMessage());
            }
            versions47.add(version47);
        }

        return versions47;
	}
	
	@Override
	public String postImage(final String itemId, final byte page, final byte[] image, final int resize, final Long updateTime) throws RemoteException {
		try {
			// resize is turned into a ResizePolicy before the call, and the returned status enum
			// is sent as its name. Any IllegalArgumentException, whether from ResizePolicy.resolve
			// or from the service, is reported with the fixed null-argument message.
			return imageApiService.postImage(itemId, page, image, ResizePolicy.resolve(resize), updateTime).name();
		} catch (final ImageUtilsImpl.ImageParseException e) {
			throw new RemoteException("Image Parse error, probably a broken image. Image parse details: " + e.getMessage(), e);
		} catch(IllegalArgumentException e) {
			throw new RemoteException("ItemId and image must not be null!", e);
		}
	}

	/**
	 * Get info about esls used for an item
	 *
	 * @param ItemId
	 * @return list of ESL_4_7-objects
	 * @throws RemoteException
	 */
	@Override
	public List<ESL_4_7> getLinkedESLs(final String ItemId) throws RemoteException {
		try {
			// Each linked ESL goes through convertEsl, so the internal ESL properties are filtered
			// out label by label.
			final List<ESL> esls = pricerLabelService.getLinkedESLs(new ItemId(ItemId));
			final List<ESL_4_7> esls47 = new ArrayList<>();
			for (final ESL esl : esls) {
				esls47.add(convertEsl(esl));
			}
			return esls47;
		}catch (IllegalArgumentException| IllegalAccessException | InvocationTargetException e) {
			log.error("L65675 : Error when copying properties.", e);
			throw new RemoteException("Error printing: " + e.getMessage());
		}
	}

	/**
	 * Converts an internal ESL into its 4.7 form: simple properties by bean copy, item orders and
	 * ESL properties by hand. It returns null for a null input, so callers can pass a missing
	 * label straight through.
	 */
	private ESL_4_7 convertEsl(final ESL esl) throws IllegalAccessException, InvocationTargetException {
	    if (esl == null) {
	        return null;
	    }

	    // int fields are filled through EnumConverter, dates through DateConverter, and roam info
	    // through ESLRoamInfoPublicConverter. That converter receives this same registry, so
	    // nested roam values can use the same rules.
	    ConvertUtilsBean convertUtils = new ConvertUtilsBean();
	    convertUtils.register(new EnumConverter(), int.class);
	    convertUtils.register(new DateConverter(), Date.class);
        convertUtils.register(new ESLRoamInfoPublicConverter(convertUtils, PublicApiConverter.Version.R4_7), ESLRoamInfo_4_7.class);
        
	    BeanUtilsBean beanUtilsBean = new BeanUtilsBean(convertUtils);
	    final ESL_4_7 esl47 = new ESL_4_7();
	    beanUtilsBean.copyProperties(esl47, esl);
	    // The item order list is set explicitly. Each ItemOrder is copied into a new ItemOrder_4_7
	    // using this method's converter registry.
	    esl47.setItemOrder(convert(esl.getItemOrder(), convertUtils));
	    // Property names listed in the INTERNAL_ESL_PROPERTIES system parameter are hidden from
	    // 4.7 clients. A HashSet keeps each name lookup constant time.
	    Set<String> internalEslProperties = new HashSet<>(systemParameter.getStringList(SystemParameters.INTERNAL_ESL_PROPERTIES));
		// The filter runs after name mapping, so it compares public names: an internal PLLOCATION
		// is checked as LOCATIONID. Example: with INTERNAL_ESL_PROPERTIES = [A], the properties A,
		// B and PLLOCATION come out as B and LOCATIONID.
		esl47.setEslProperties(convertPropertyValue(esl.getEslProperties()).stream()
				.filter(v -> !internalEslProperties.contains(v.getId().getName()))
				.collect(Collectors.toList())
		);
	    return esl47;
    }

	/**
	 * Get count of all items
	 *
	 * @return number of items
	 */
	@Override
	public int getTotalNumberOfItems(){
		return itemService.getItemsCount();
	}
	

	/**
	 * Retrieves all relevant global parameters for the system
	 *
	 * @return a list of relevant global parameters
	 * @throws RemoteException
	 */
	
	@Override
	public List<GlobalParameter_4_7> getGlobalParameters() throws RemoteException{
		try {
			final List<GlobalParameter_4_7> params47 = new ArrayList<>();
			// Each parameter is copied separately, and a copy failure on any entry aborts the
			// call.
			final List<GlobalParameter> params = propertyService.getAllGlobalParameters();
			for (final GlobalParameter param : params) {
				GlobalParameter_4_7 p47 = new GlobalParameter_4_7();
				BeanUtils.copyProperties(p47, param);
				params47.add(p47);
			}
			return params47;
		} catch (IllegalAccessException | InvocationTargetException e) {
	        log.error("E52138 : Error when copying properties.", e);
	        throw new RemoteException("Error getting global parameters: " +e.getMessage());
		}
	}
	

	/**
	 * Set relevant global parameters for the system
	 *
	 * @param parameters a list of relevant global parameters
	 * @throws RemoteException
	 */
	@Override
	public void setGlobalParameters(final List<GlobalParameter_4_7> parameters) throws RemoteException{
		// A null list is rejected up front. An empty list becomes an empty internal list and is
		// still passed to setGlobalParameters.
		if(parameters==null) {
			log.error("L66029 : Parameter List must be specified");
			throw new RemoteException("Parameter List must be specified");
		}
		try {
			final List<GlobalParameter> params = new ArrayList<>();
			for (final GlobalParameter_4_7 param47 : parameters) {
				GlobalParameter p = new GlobalParameter();
				BeanUtils.copyProperties(p, param47);
				params.add(p);
			}
			// Constraint violations reported by the property service reach the client as a
			// RemoteException carrying only the message.
			propertyService.setGlobalParameters(params);
		} catch (ApiConstraintViolationException e) {
			throw new RemoteException(e.getMessage());
		} catch (IllegalAccessException | InvocationTargetException e) {
	        log.error("E52139 : Error when copying properties.", e);
	        throw new RemoteException("Error setting global parameters: " +e.getMessage());
		}
	}
	
	
	/**
	 * Sets a global parameter for the system
	 *
	 * @param param a global parameter
	 * @throws RemoteException
	 */
	@Override
	public void setGlobalParameter(final GlobalParameter_4_7 param) throws RemoteException{
		if(param==null) {
			log.error("L66032 : Parameter must be specified");
			throw new RemoteException("Parameter must be specified");
		}
		try {
			GlobalParameter p = new GlobalParameter();
			BeanUtils.copyProperties(p, param);
			// Only the key and value of the copied parameter are used; any other fields of the 4.7
			// object are dropped.
			propertyService.setProperty(p.getKey(), p.getValue());
		} catch (IllegalAccessException | InvocationTargetException e) {
	        log.error("E52140 : Error when copying properties.", e);
	        throw new RemoteException("Error setting global parameters: " +e.getMessage());
		}
	}
	
	
	/**
	 * Get status of last PFI-import by file name
	 * @return update status, or null
	 * @throws RemoteException
	 */
	@Override
	public UpdateStatus_4_7 getLastUpdateStatusByFileName(final String fileName) throws RemoteException {
	    try { 
	        // An IllegalArgumentException from the lookup becomes a RemoteException with its
	        // message and cause; a null status converts to null.
	        return convert(backOfficeService.getLastUpdateStatusByFileName(fileName));
	    } catch (final IllegalArgumentException e) {
            throw new RemoteException(e.getMessage(), e);
        }
	}

	@Override
	public UpdateStatus_4_7 getUpdateStatus(final int updateId) throws RemoteException {
	    return convert(backOfficeService.getUpdateStatus(updateId));
	}
	
	/**
	 * Get status of last PFI-import
	 * @return update status, or null
	 * @throws RemoteException
	 */
	@Override
	public UpdateStatus_4_7 getLastUpdateStatus() throws RemoteException {
	    return convert(backOfficeService.getLastUpdateStatus());
	}


    /**
     * Converts an import status: plain fields and dates by bean copy, then the four label-link
     * lists one by one. A null status returns null, so the three status getters return null
     * whenever the back-office service does.
     */
    private UpdateStatus_4_7 convert(UpdateStatus status) throws RemoteException {
        if(status == null) {
            return null;
        }
        
        UpdateStatus_4_7 status47 = new UpdateStatus_4_7();
        try {
            ConvertUtilsBean convertUtil = new ConvertUtilsBean();
            convertUtil.register(new DateConverter(), Date.class);
            
            BeanUtilsBean ubean = new BeanUtilsBean(convertUtil);

            ubean.copyProperties(status47, status);
            // Each list is set explicitly from convertItemEslLinks, so the result holds
            // ItemESLLink_4_7 elements. Each list must be non-null, since convertItemEslLinks
            // reads its size.
            status47.setEslsInFailState(convertItemEslLinks(status.getEslsInFailState()));
            status47.setEslsInWaitingForUpdate(convertItemEslLinks(status.getEslsInWaitingForUpdate()));
            status47.setEslsInRoaming(convertItemEslLinks(status.getEslsInRoaming()));
            status47.setEslsInSyntaxFailState(convertItemEslLinks(status.getEslsInSyntaxFailState()));
            
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("L66002 : Error when copying properties.", e);
            throw new RemoteException("Can not get server status: " +e.getMessage());
        }

        return status47;
    }
    
    /**
     * Builds one ItemESLLinkList_4_7 per inner list, in the outer list's order. getItemLinks
     * relies on that order when it pairs results with the requested ids.
     */
    private List<ItemESLLinkList_4_7> convert(List<List<ItemESLLink>> filelds) throws IllegalAccessException, InvocationTargetException{
        List<ItemESLLinkList_4_7> result = new ArrayList<>(filelds.size());
        
        for (List<ItemESLLink> list : filelds) {
            result.add(new ItemESLLinkList_4_7(convertItemEslLinks(list)));
        }

        return result;
    }


    /**
     * Keeps the input order and needs a non-null list.
     */
    private List<ItemESLLink_4_7> convertItemEslLinks(List<ItemESLLink> list) throws IllegalAccessException, InvocationTargetException {
        List<ItemESLLink_4_7> l = new ArrayList<>(list.size());
        for (ItemESLLink item : list) {
            l.add(convert(item));
        }
        return l;
    }

    private List<ItemOrder_4_7> convert(List<ItemOrder> orders, ConvertUtilsBean convertUtilsBean) throws IllegalAccessException, InvocationTargetException { 
        List<ItemOrder_4_7> result = new ArrayList<>(orders.size());
        
        for (ItemOrder order : orders) {
            result.add(convert(order, convertUtilsBean));
        }

        return result;
    }    
    
    
    /**
     * Wraps the caller's registry in a BeanUtilsBean, so item orders use the converters that
     * convertEsl set up.
     */
    private ItemOrder_4_7 convert(ItemOrder order, ConvertUtilsBean convertUtilsBean) throws IllegalAccessException, InvocationTargetException {
        BeanUtilsBean ubean = new BeanUtilsBean(convertUtilsBean);
        ItemOrder_4_7 orderFiled = new ItemOrder_4_7();
        ubean.copyProperties(orderFiled, order);
        return orderFiled; 
    }

    /**
     * copyProperties handles the simple fields. Item ids are then added one by one through
     * addItemId, so the 4.7 object receives every id in the internal link's collection.
     */
    private ItemESLLink_4_7 convert(ItemESLLink link) throws IllegalAccessException, InvocationTargetException {
        ItemESLLink_4_7 l = new ItemESLLink_4_7();
        BeanUtils.copyProperties(l, link);
        
        link.getItemId().forEach(l::addItemId);
        
        return l;
    }
	
	/**
	 * Get current status of the server
	 * @return basic server status
	 * @throws RemoteException
	 */
	@Override
	public BasicServerStatus_4_7 getBasicServerStatus() throws RemoteException{
		try {
			BasicServerStatus_4_7 b47 = new BasicServerStatus_4_7();
			BeanUtils.copyProperties(b47, basicServerStatusService.getBasicServerStatus());
			return b47;
		} catch (IllegalAccessException | InvocationTargetException e) {
		    log.error("E52141 : Error when copying properties.", e);
			throw new RemoteException("Can not get server status: "+e.getMessage());
		}
	}
	
	
	/**
	 * Get a list of the names of all available esl labels reports
	 * 
	 * @return list of labels report names
	 */
	@Override
	public List<String> getReportNames(final boolean includeMigrationReports){
	    return reportService.getReportNames();
	}
	
	/**
	 * Generate a detailed label report given report name using default locale
	 * 
	 * @param reportName
	 * @return complete label report text
	 * @throws RemoteException
	 */
	@Override
	public String generateReportUsingDefaultLocale(final String reportName) throws RemoteException{
		try {
            // Any exception from report generation is logged at warn level and wrapped together
            // with its cause.
            return reportService.generateReportUsingDefaultLocale(reportName);
        } catch (Exception e) {
            log.warn("L65330 : Error genereting report, reason: " + e.getMessage(), e);
            throw new RemoteException("Error genereting report, reason: " + e.getMessage(), e);
        }
	}
	
	/**
	 * Delete a specific item from the system
	 * 
	 * @param itemId
	 * @return status message
	 * @throws RemoteException
	 */
	@Override
	public String deleteItem(final String itemId) throws RemoteException{
	    try {
            // Any exception, including one from building the ItemId, is wrapped with its message
            // and cause. The deletion status enum is returned as its name.
            return itemService.deleteItem(new ItemId(itemId), true).name();
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
	}

	/**
	 * Get an item from the system
	 * 
     * @param itemId
     * @return item, or null if it does not exist
	 * @throws RemoteException
	 */
	@Override
	public Item_4_7 getItem(final String itemId) throws RemoteException{
		try {
			// getItemAcceptingNull lets a missing item come back as null, and convertItem passes
			// that null through.
			return convertItem(itemService.getItemAcceptingNull(new ItemId(itemId)));
		} catch (IllegalArgumentException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            log.error("E52142 : Error when copying properties.", e);
            throw new RemoteException("Can not get item: " +e.getMessage());
        }
	}

	@Override
	public List<Item_4_7> getItems(final List<String> itemIds) throws RemoteException{
		if(itemIds==null) {
			log.error("L66049 : itemIds must be specified");
			throw new RemoteException("itemIds must be specified");
		}
        // Ids are wrapped into ItemId in request order before the lookup.
        List<ItemId> itemIdList = new ArrayList<>(itemIds.size());
        itemIdList.addAll(itemIds.stream().map(ItemId::new).collect(Collectors.toList()));
		try {
		    final List<Item> items = itemService.getItems(itemIdList);
			// convertItemList drops null results, so the returned list may be shorter than
			// itemIds, and positions need not match the request.
			return convertItemList(items);

		} catch (IllegalArgumentException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            log.error("E52143 : Error when copying properties.", e);
            throw new RemoteException("Can not get item: " +e.getMessage());
        }
	}
	
	@Override
	public List<Item_4_7> getItemRange(final Limit_4_7 limit47) throws RemoteException{
	    if (limit47 == null) {
	        log.error("L52187 : Limit must be specified");
	        throw new RemoteException("Limit must be specified");
        } 

        try {
	        int firstElement = limit47.getFirstElement();
		    int numberOfElements = limit47.getNumberOfElements();
            // First element and count are passed to the item service unchanged, so any bounds
            // handling belongs to the service.
            final List<Item> items = itemService.getItems(firstElement, numberOfElements);
            
            return convertItemList(items);
            
        } catch (InvocationTargetException e) {
            log.error("E52144 : Error when copying properties.", e);
            throw new RemoteException("Can not get item: " +e.getMessage());
        }
	}


	@Override
	public List<ItemESLLink_4_7> getAllLinks(Limit_4_7 limit47) throws RemoteException{
	    if(limit47 == null) {
	        log.error("L66041 : Limit must be specified");
            throw new RemoteException("Limit must be specified");
        } 
	    try {
	        Limit limit = new Limit();
	        // The 4.7 limit is copied by property name into an internal Limit before the links are
	        // paged through.
	        BeanUtils.copyProperties(limit, limit47);
	        
            return convertItemEslLinks(pricerLabelService.getItemLinksByLimit(limit));
            
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("E52145 : Error when copying properties.", e);
            throw new RemoteException("Error getting links: " +e.getMessage());
        }
	}

	@Override
	public List<ItemESLLinkList_4_7> getItemLinks(List<String> itemIds) throws RemoteException{
	    if (itemIds == null) {
	        log.error("L66043 : itemIds must be specified");
	        throw new RemoteException("itemIds must be specified");
        }

        try {
            List<ItemId> itemIdList = new ArrayList<>(itemIds.size());
            itemIdList.addAll(itemIds.stream().map(ItemId::new).collect(Collectors.toList()));
            // The service returns one list of links per requested id.
            List<List<ItemESLLink>> itemLinks = pricerLabelService.getItemLinks(itemIdList);

            List<ItemESLLinkList_4_7> filedLinks = convert(itemLinks);

            // Results are labelled with ids by position: the n-th result gets the n-th requested
            // string id, and pairing stops at the end of the shorter list. Example: ids [A, B]
            // with results [L1, L2] give L1 labelled A and L2 labelled B.
            Iterator<String> idIterator = itemIds.iterator();
            Iterator<ItemESLLinkList_4_7> resultIterator = filedLinks.iterator();

            // Add 4.7 itemId lists
            while (idIterator.hasNext() && resultIterator.hasNext()) {
                resultIterator.next().setItemId(idIterator.next());
            }
            
            return filedLinks;

        } catch (IllegalArgumentException e) {
            log.error("L45037 : Error getting links", e);
            throw new RemoteException("Error getting links: " + e.getMessage());
            
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("E52146 : Error when copying properties.", e);
            throw new RemoteException("Error getting links: " +e.getMessage());
        }
	}
	
	@Override
	public void forceUpdateAll(){
	    // Always uses TransmissionPriority.Update.
	    pricerLabelService.forceUpdateAll(TransmissionPriority.Update);
	}
	
	@Override
	public void forceUpdate(final Collection<String> barcodes) throws RemoteException{
	    if (barcodes == null) {
            log.error("L66045 : barcodes must be specified");
            throw new RemoteException("barcodes must be specified");
        }
	    try {
	        // Every string becomes an ESLBarcode before forceUpdate is called, so a bad barcode
	        // fails the call before any label is updated. The exception type decides which
	        // RemoteException message is sent.
	        final Collection<ESLBarcode> eslBarcodes = barcodes.stream().map(ESLBarcode::new).collect(Collectors.toCollection(ArrayList::new));
			pricerLabelService.forceUpdate(eslBarcodes);
        } catch (InvalidBarcodeException e) {
            throw new RemoteException("Invalid barcode, message: " + e.getMessage());
        
        } catch (UnknownDeviceTypeException e) {
            throw new RemoteException("Unknown device type, message: " + e.getMessage());
            
        } catch (IllegalArgumentException e) {
            // barcode was invalid
            throw new RemoteException(e.getMessage(), e);
        }   
	}
	
	@Override
	public String updateItems(final List<Item_4_7> items) throws RemoteException{
	    log.debug("D90166 : Public updateItems - List of Items {} ", items);
        // Null entries are skipped, so only real items reach the back office.
        final List<Item> pList = new ArrayList<>(items.size());
        for (Item_4_7 item : items) {
            try {
                if (item == null) {
                    continue;
                }
                // A RemoteException from convertItem, raised for a property with neither name nor
                // number, passes out of this loop unchanged.
                pList.add(convertItem(item));
            } catch (IllegalAccessException e) {
                log.error("L52202 : Failed to convert items for update.", e);
                throw new RemoteException("Failed to update items" + e.getMessage());
            }
        }
            
	    try {
            // The update id from the back office is sent back as a string. Any exception is logged
            // and reported with a fixed message, without its cause.
            return backOfficeService.updateItems(pList, BackOfficeCommandSource.API).getUpdateId().toString();
            
        } catch (Exception e) {
            log.error("L52201 : Failed to create PFI item update.", e);
            throw new RemoteException("Failed to update items.");
        }
	}

	@Override
	public String updateEslProperties(final List<ESL_4_7> esls) throws RemoteException{
	    log.debug("D90165 : Public updateEslProperties - List of Esl's {} ", esls);
        // Null entries are skipped as in updateItems. Each label is reduced to its barcode and ESL
        // properties by convertEsl(ESL_4_7).
        final List<ESL> pList = new ArrayList<>(esls.size());
        for (ESL_4_7 esl : esls) {
            if (esl == null) {
                continue;
            }
            pList.add(convertEsl(esl));
        }
        
        try {
            // InvalidBarcodeException and UnknownDeviceTypeException are reported with fixed
            // messages that leave out the original text.
            return backOfficeService.updateEslProperties(pList);
			} catch (InvalidBarcodeException e) {
			    throw new RemoteException("Invalid barcode.");
			} catch (UnknownDeviceTypeException e) {
				throw new RemoteException("Unknown device type.");
			}
	}
	   
	@Override
    public List<ESLModel_4_7> getEslModels() {
	    // Builds one ESLModel_4_7 per configured model, each listing the label types connected to
	    // that model's product.
	    List<ESLModel_4_7> eslModels = new ArrayList<>();
	    List<ESLModel> allModels = eslConfigService.listModels();
	    for(ESLModel model: allModels) {
        	List<ESLType_4_7> eslTypes = new ArrayList<>();
        	for(ESLType type: model.getProduct().getConnectedEslTypesImmutable()) {
        		EslDriverType driverType = type.getDriver();
        		Dimension_4_7 dmResolution = null;
	        	// Only types whose driver reports the DM display type get a DM resolution; all
	        	// other types send null.
	        	if(driverType.getDisplayType() == EslDisplayType.DM) {
	        		dmResolution = new Dimension_4_7(driverType.getDmLabelScreenResolution().width, driverType.getDmLabelScreenResolution().height);
	        	}
	        	
				Dimension_4_7 overlayResolution = null;
	        	// The overlay size is included only when the model has an OVERLAY view. The same
	        	// check fills the overlay flag on the model object below.
	        	if(model.containsViewForIPF(ViewType.OVERLAY, null)) {
		        	overlayResolution = new Dimension_4_7(driverType.getSegmentLabelOverlaySize().width, driverType.getSegmentLabelOverlaySize().height);
	        	}
	        	
        		ESLType_4_7 eslType = new ESLType_4_7(driverType.getName(), driverType.getType(), driverType.getArticle(), driverType.getDisplayType().name(), dmResolution, overlayResolution);
        		eslTypes.add(eslType);
        	}

        	// The model id crosses the API as the raw id value held inside the model's ConfigId.
        	ESLModel_4_7 eslModel = new ESLModel_4_7(model.getId().getId(), model.getName(), model.isDefault(), model.isDisabled(), model.isMultiItem(), model.getItemPositions(), model.containsViewForIPF(ViewType.OVERLAY, null), eslTypes);
        	eslModels.add(eslModel);
        }
        return eslModels;
    }
	
	@Override
	public List<Poster_4_7> getAllPosters(){
		List<Poster_4_7> posters = new ArrayList<>();
		List<PosterConfiguration> posterConfigurations = posterConfigurationService.getAllPosterConfigurations();
		
		for(PosterConfiguration pConfig : posterConfigurations 	) {
			ConfigId configId;
			try {
				// Each poster's barcode is validated and its linked model is looked up. A poster
				// whose barcode fails validation or whose device type is unknown is skipped
				// instead of failing the whole list.
				configId = pricerLabelService.getModelIdForLinkedESL(new ValidESLBarcode(pConfig.getHwid().getBarcode()));
			} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
				continue;
			}
			
			String modelId = null;
			// A null ConfigId leaves the model field null. The model's name, not its id, is what
			// the Poster_4_7 carries.
			if(configId != null) {
				ESLModel eslModel = eslConfigService.getModel(configId);
				modelId = eslModel.getName();
			}
			
			Poster_4_7 poster = new Poster_4_7(pConfig.getHwid().getBarcode(), pConfig.getAlias(), modelId, pConfig.getStatus().name());
			posters.add(poster);
		}
		
		return posters;
	}

	@Override
	public Poster_4_7 getPoster(final String posterId) throws RemoteException {
		Poster_4_7 poster = null;
		try{
			// When no configuration exists for the barcode, null is returned. Exceptions from
			// building the ESLBarcode are handled by the outer catch.
			PosterConfiguration posterConfig = posterConfigurationService.getPosterConfiguration(new ESLBarcode(posterId));
			
			if(posterConfig == null) {
				return null;
			}
			
			ConfigId configId;
			try {
				// Here InvalidBarcodeException from validation yields null instead of an error,
				// while UnknownDeviceTypeException falls through to the outer catch.
				configId = pricerLabelService.getModelIdForLinkedESL(new ValidESLBarcode(posterConfig.getHwid().getBarcode()));
			} catch (InvalidBarcodeException e) {
				return null;
			}
			String modelName = null;
			if(configId != null) {
				ESLModel eslModel = eslConfigService.getModel(configId);
				modelName = eslModel.getName();
			}
			poster = new Poster_4_7(posterConfig.getHwid().getBarcode(), posterConfig.getAlias(), modelName, posterConfig.getStatus().name());
		}catch(InvalidBarcodeException | UnknownDeviceTypeException e){
			throw new RemoteException("Invalid poster id.");
		}

		return poster;
	}

	@Override
	public List<PosterItem_4_7> getPosterItems(final String posterId) throws RemoteException{
		try {
			List<PosterItem_4_7> posterItems = new ArrayList<>();
			// Each poster item keeps only its item id and its visibility.
			for(PosterItem posterItem :  posterService.getPosterItems(new ESLBarcode(posterId))) {
				posterItems.add(new PosterItem_4_7(posterItem.getItemId(), posterItem.isVisible()));
			}
			return posterItems;
		} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
			throw new RemoteException("Invalid poster id.");
		}
	}

	@Override
	public void setPosterItems(final String posterId, final List<PosterItem_4_7> list) throws RemoteException{
		if(list == null) {
			throw new RemoteException("Invalid item list.");
		}

		try {
			List<PosterItem> toSave= new ArrayList<>(list.size());
			for(PosterItem_4_7 item_47 : list) {
				PosterItem item = new PosterItem();
				// A null item id aborts the whole call before anything is saved, because the list
				// is passed on only after every entry is built.
				if(item_47.getItemId() == null) {
					throw new RemoteException("Invalid item id.");
				}
				item.setItemId(item_47.getItemId());
				item.setVisible(item_47.isVisible());
				item.setPosterId(posterId);
				toSave.add(item);
			}

			// Every item is tagged with the poster id before the whole list is handed to the label
			// service in a single call.
			pricerLabelService.updatePosterItems(toSave, new ESLBarcode(posterId), null);
		} catch (InvalidBarcodeException | UnknownDeviceTypeException e) {
			throw new RemoteException("Invalid poster id.");
		} catch (LinkError e) {
			throw new RemoteException("Poster link error", e);
		}

	}

	@Override
	public PosterTemplateConfiguration_4_7 getPosterTemplateConfiguration(final String posterTemplate) {
		PosterTemplateConfiguration_4_7 pt47 = null;
		// Looked up by template name; a missing template gives null.
		PosterTemplate pt = posterService.getPosterTemplateConfiguration(posterTemplate);
		if(pt == null) {
			return null;
		}

		pt47 = new PosterTemplateConfiguration_4_7(pt.getName(), pt.getNumberOfItems());
		return pt47;
	}

	@Override
	public List<PrcConfiguration_4_7> getPrcConfigurations() throws RemoteException{
		List<PrcConfiguration_4_7> prc47List = new ArrayList<>();
		// Each configuration's type is sent as its enum name.
		for(PricerPrcConfiguration prc : prcService.getPrcConfigurations(null)) {
			prc47List.add(new PrcConfiguration_4_7(prc.getName(), prc.getDescription(), prc.getType().name()));
		}
		return prc47List;
	}

	@Override
	public String generatePrc(final PrcConfiguration_4_7 prc47) throws RemoteException {
		PricerPrcConfiguration prc = getPricerPrcConfiguration(prc47);
		// The client's object only selects a configuration by name, and its other fields are not
		// used. The name of the generation result is returned.
		return prcService.generatePrc(prc, true).getName();
	}

	private PricerPrcConfiguration getPricerPrcConfiguration(final PrcConfiguration_4_7 prc47)
			throws RemoteException {
		if(prc47 == null || prc47.getName() == null) {
			throw new RemoteException("Configuration or its name cannot be null!");
		}

		//If this still is null after iterating through below, the PrcConfiguration47 is not valid at all
		PricerPrcConfiguration prc = null;
		// A linear search that keeps the first configuration whose name matches exactly, with case
		// counted.
		for(PricerPrcConfiguration config : prcService.getPrcConfigurations(null)) {
			if(config.getName().equals(prc47.getName())){
				prc = config;
				break;
			}
		}

		if(prc == null) {
			throw new RemoteException("Unknown configuration.");
		}
		return prc;
	}

	@Override
	public String getPrcStatus(final String generatedPrcId) {
		return prcService.getStatus(generatedPrcId).name();
	}

	@Override
	public byte[] getPrcFile(final String generatedPrcId) throws RemoteException {
		return prcService.getPrcFile(generatedPrcId);
	}

	@Override
	public int savePrintBatch(final PrintBatch_4_7 batch47) throws RemoteException {
		if(batch47 == null) {
			log.error("L66027 : PrintBatch must be specified");
			throw new RemoteException("PrintBatch must be specified");
		}
		try {
			// convertPrintBatch copies the batch and its requests. Failures from the stickers
			// service keep their cause.
			PrintBatch batch = convertPrintBatch(batch47);
			return stickersService.savePrintBatch(batch);
		} catch (IllegalAccessException | InvocationTargetException e) {
		    log.error("E52137 : Error when copying properties.", e);
		    throw new RemoteException("Error saving print batch: " +e.getMessage());
        } catch (PrintStickersException e) {
            log.error("E45067 : Error saving print batch");
            throw new RemoteException(e.getMessage(), e);
        }
    }

	@Override
	public void deletePrintBatch(final int id) {
		// Deletes through the batch-deletion call, using a one-element list.
		stickersService.deletePrintBatches(Collections.singletonList(id));
	}

	@Override
	public void printByBatchId(final int id, final String printerName, final String userName) throws RemoteException {
	    log.debug("D90167 : Public printByBatchId - batchId {} printerName {} hostname {}", id, printerName, userName);
	    // Builds a batch from the id, user name and printer name, with 0 or null for the remaining
	    // constructor arguments. printStickers then receives false, as it does in print.
	    PrintBatch printBatch = new PrintBatch(id, null, userName, printerName, 0, null, null);
		try {
			stickersService.printStickers(printBatch, false);
        } catch (PrintStickersException e) {
            throw new RemoteException(e.getMessage(), e);
		}
	}

    @Override
    public void print(final PrintBatch_4_7 message, final String printerName, final String userName) throws RemoteException {
        if(message == null){
            log.error("L66026 : PrintBatch must be specified");
            throw new RemoteException("PrintBatch must be specified"); 
        }     
        
        log.debug("D90164 : Public print - PrintBatch {} printerName {} hostname {}", message, printerName, userName);
        try {
            // The user name goes into the host name and the printer name is set after the copy, so
            // these arguments replace whatever the message carried.
            PrintBatch printBatch = convertPrintBatch(message);
            printBatch.setHostName(userName);
            printBatch.setPrinterName(printerName);
            
            stickersService.printStickers(printBatch, false);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("E52136 : Error when copying properties.", e);
            throw new RemoteException("Error printing: " +e.getMessage());
        } catch (PrintStickersException e) {
            throw new RemoteException(e.getMessage(), e);
        }   
    }

	@Override
	public PrintBatch_4_7 getPrintBatch(int id) {
        PrintBatch printBatch = stickersService.getPrintBatch(id);
        // A null batch from the service comes back as null.
        return convertPrintBatch(printBatch);    }

	@Override
	public List<PrintBatch_4_7> getAllPrintBatches() {
        // Each stored batch is converted with convertPrintBatch(PrintBatch).
        return stickersService.getAllPrintBatches().stream().map(this::convertPrintBatch).collect(Collectors.toList());
	}

	@Override
	public List<String> getAllPrinters() {
		return printerConfigService.getPrinterNames();
	}

	@Override
	public boolean createPfiBackup(boolean includeItems, boolean includeLinks) throws RemoteException {
		try {
			// Any exception from the backup service becomes a RemoteException carrying only the
			// message.
			return pfiBackupService.createPfiBackup(includeItems,includeLinks);
		} catch (Exception e){
			log.warn("L52220 : Pfi backup failed.", e);
			throw new RemoteException("Pfi backup failed, " + e.getMessage());
		}
	}

	@Override
	public String getPfiBackupStatus() throws RemoteException {
		try {
			return pfiBackupService.getStatus();
		} catch (Exception e) {
			log.warn("L52221 : Pfi backup status failed.", e);
			throw new RemoteException("Get pfi backup status failed, " + e.getMessage());
		}
	}


	/**
	 * Converts a client batch into the internal form. A default bean copy handles the top-level
	 * fields, then each request is copied with ItemId and ConfigId converters.
	 */
	private PrintBatch convertPrintBatch(final PrintBatch_4_7 message) throws IllegalAccessException, InvocationTargetException{
        PrintBatch printBatch = new PrintBatch();
        BeanUtils.copyProperties(printBatch, message);

        // The requests need their own registry because their item and model ids must be converted
        // into ItemId and ConfigId.
        ConvertUtilsBean iconv = new ConvertUtilsBean();
        iconv.register(new ItemIdConverter(), ItemId.class);
        iconv.register(new ConfigIdConverter(), ConfigId.class);
        BeanUtilsBean ubean = new BeanUtilsBean(iconv);
        // When the client sends no requests, setRequests is not called.
        if(message.getRequests() != null){
	        List<PrintRequest> printRequests = new ArrayList<>();
	        for (PrintRequest_4_7 request : message.getRequests()){
	            PrintRequest pRequest = new PrintRequest();
	            ubean.copyProperties(pRequest, request);
	            printRequests.add(pRequest);
	        }
	        printBatch.setRequests(printRequests);
        }
        
        return printBatch;
	}
	
	/**
	 * One registry and bean serve the whole list, and each base station is copied with
	 * DateConverter handling dates.
	 */
	private List<BaseStationInfo_4_7> convertBsInfoList(final List<BasestationInfo> infos) throws IllegalAccessException, InvocationTargetException{
	    ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
		convertUtilsBean.register(new DateConverter(), Date.class);
        BeanUtilsBean ubean = new BeanUtilsBean(convertUtilsBean);
		List<BaseStationInfo_4_7> l = new ArrayList<>();
		for (BasestationInfo info : infos){
			BaseStationInfo_4_7 i = new BaseStationInfo_4_7();
			ubean.copyProperties(i, info);
			l.add(i);
		}
		return l;
	}

	/**
	 * The String converter is replaced, so every String-typed target property of a transceiver
	 * passes through TransceiverStringConverter.
	 */
	private List<TransceiverInfo_4_7> convertTranceivers(final List<TransceiverInfo> infos) throws IllegalAccessException, InvocationTargetException{
	    ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
	    convertUtilsBean.deregister(String.class); // replaced by the transceiver-specific String converter below
		convertUtilsBean.register(new DateConverter(), Date.class);
        convertUtilsBean.register(new TransceiverStringConverter(), String.class);
        BeanUtilsBean ubean = new BeanUtilsBean(convertUtilsBean);
		List<TransceiverInfo_4_7> l = new ArrayList<>();
		for (TransceiverInfo info : infos){
			TransceiverInfo_4_7 i = new TransceiverInfo_4_7();
			ubean.copyProperties(i, info);
			l.add(i);
		}
		return l;
	}

	/**
	 * Converts an internal item to its 4.7 form. Properties named in INTERNAL_ITEM_PROPERTIES are
	 * left out, PLLOCATION is renamed to LOCATIONID, and each SIC code is appended as an extra
	 * property.
	 */
	private Item_4_7 convertItem(final Item item) throws InvocationTargetException{
	    if(item == null) {
	        return null;
	    }
	    
        final List<PropertyValue_4_7> properties = new ArrayList<>(item.getItemProperties().size());
        List<String> internalItemProperties = systemParameter.getStringList(SystemParameters.INTERNAL_ITEM_PROPERTIES);
        for (ItemPropertyValue itemProperty : item.getItemProperties().values()) {
        	// The check uses the internal name, before any renaming.
        	if(internalItemProperties.contains(itemProperty.getName().getName())) {
        		continue;
			}
            properties.add(new PropertyValue_4_7(new PropertyId_4_7(returnNamePreservingR47Behavior(itemProperty.getName().getName()), itemProperty.getNumber()), itemProperty.getValue()));
        }

        if (item.getSicList() != null) {
            ItemPropertyId sicProperty = SystemDefinedItemProperty.SIC_NUMBER.getDefaultItemPropertyId();
            // Every SIC code becomes its own entry with the default name and number of SIC_NUMBER.
            // Example: the SICs 111 and 222 add two properties with the same id and the values 111
            // and 222.
            for (String sic : item.getSicList()) {
                properties.add(new PropertyValue_4_7(new PropertyId_4_7(sicProperty.getName(), sicProperty.getNumber()), sic));
            }
        }

        return new Item_4_7(item.getItemId().getItemId(), properties);
	}

	/**
	 * Converts a 4.7 item for update, keyed by property name. Each name goes through
	 * saveNamePreservingR47Behavior, so LOCATIONID becomes PLLOCATION.
	 */
	private Item convertItem(final Item_4_7 item_47) throws IllegalAccessException, RemoteException{
	    Map<ItemPropertyName, ItemPropertyValue> propertyMap = new HashMap<ItemPropertyName, ItemPropertyValue>();
	    for (final PropertyValue_4_7 value : item_47.getItemProperties()) {
	    	String internalPropertyName = saveNamePreservingR47Behavior(value.getId().getName());
	        String propertyName = internalPropertyName;
	        // A property without a name is looked up by number through itemPropertyService. A
	        // property with neither name nor number rejects the whole item.
	        if (internalPropertyName == null) {
	            if(value.getId().getNumber() != null){
	                propertyName = itemPropertyService.getProperty(value.getId().getNumber()).getId().getName();
            	}
	            else{
					log.warn("L67150 : Both Name and number cannot be null.");
            		throw new RemoteException("Unable to update item. Both Name and number cannot be null.");
				}
	        }
	        ItemPropertyName propertyId = new ItemPropertyName(propertyName);
            // The stored number is the client's value, which can be null even when the name was
            // given.
            ItemPropertyValue itemPropertyValue = new ItemPropertyValue(propertyId, value.getId().getNumber(), value.getValue());
            // Entries with equal keys replace earlier ones, so the last value sent for a property
            // name wins.
            propertyMap.put(propertyId, itemPropertyValue);
        }
        
	    return new Item(new ItemId(item_47.getItemId()), propertyMap, null);
	}
	
    /**
     * Null items from convertItem are dropped.
     */
    private List<Item_4_7> convertItemList(final List<Item> items) throws InvocationTargetException{
        final List<Item_4_7> filedItems = new ArrayList<>(items.size());
        for (Item item : items) {
            Item_4_7 filedItem = convertItem(item);
            if(filedItem != null) {
                filedItems.add(filedItem);
            }
        }

        return filedItems;
    }


    /**
     * Only the barcode and the ESL properties are carried over to the internal ESL.
     */
    private ESL convertEsl(final ESL_4_7 posts) {
        final ESL esl = new ESL();
        esl.setBarcode(posts.getBarcode());
        esl.setEslProperties(convertPropertyValue_4_7(posts.getEslProperties()));

        return esl;
    }
    
    /**
     * Maps LOCATIONID to PLLOCATION and needs a non-null list.
     */
    private List<PropertyValue> convertPropertyValue_4_7(final List<PropertyValue_4_7> eslProperties) {
        final List<PropertyValue> properties = new ArrayList<>();
        for (PropertyValue_4_7 value : eslProperties) {
            properties.add(new PropertyValue(new PropertyId(saveNamePreservingR47Behavior(value.getId().getName()), value.getId().getNumber()), value.getValue()));
        }
        return properties;
    }

    /**
     * The reverse of the mapping above. convertEsl uses it before internal properties are filtered
     * out.
     */
    private List<PropertyValue_4_7> convertPropertyValue(final List<PropertyValue> eslProperties) {
        final List<PropertyValue_4_7> properties = new ArrayList<>();
        for (PropertyValue value : eslProperties) {
            properties.add(new PropertyValue_4_7(new PropertyId_4_7(returnNamePreservingR47Behavior(value.getId().getName()), value.getId().getNumber()), value.getValue()));
        }
        return properties;
    }
	
	/**
	 * First builds a lookup of all transceivers keyed by base station name followed by transceiver
	 * address. It then resolves each department's transceivers with the key base station name +
	 * port + ":" + cable index. Example: base station BS1 with a transceiver at port 2, cable 0 is
	 * found under "BS12:0". A match therefore needs the address string to read port:cable, and a
	 * transceiver without a match adds null to its list.
	 */
	private List<SubcellInfo_4_7> convertToSubcells(final List<LinkDepartment> subcells) throws RemoteException {
	    final List<SubcellInfo_4_7> list = new ArrayList<>(subcells.size());
	    final Map<String, TransceiverInfo_4_7> tranceivers = new HashMap<String, TransceiverInfo_4_7>();
	    
	    for (final BasestationInfo info : infrastructureService.getAllBasestationInfos()) {
	        // Calls the public getTransceivers, so a failure for any base station aborts the whole
	        // subcell listing with RemoteException.
	        final List<TransceiverInfo_4_7> trs = getTransceivers(info.getName());
	        for (final TransceiverInfo_4_7 tr : trs) {
	            tranceivers.put(info.getName() + tr.getAddress(), tr);
	        }
	    }
	    
	    for (final LinkDepartment sc : subcells) {
	        final List<TransceiverInfo_4_7> v47transceivers = new ArrayList<>();
	        for (final TrxProperties trx : sc.getTrxSet()) {
	            final TransceiverInfo_4_7 t = tranceivers.get(sc.getBSName() + trx.getAddress().getPortNoForDB() + ":" + trx.getAddress().getCableIndexForDB());
	            v47transceivers.add(t); 
	        }
	        // The fifth constructor argument is always false here.
	        final SubcellInfo_4_7 sctn = new SubcellInfo_4_7(sc.getId(), sc.getAlias(), sc.getBSName(), sc.isBackoffice(), false, v47transceivers);
	        list.add(sctn);
	    }
	    
	    return list;
	} 
	
	/**
	 * Converts an internal batch to its 4.7 form. Each request keeps only its item id, model id
	 * and copy count, and a null batch returns null.
	 */
	private PrintBatch_4_7 convertPrintBatch(final PrintBatch pBatch){
	    if (pBatch == null) {
	        return null;
        }
        final List<PrintRequest_4_7> pRequests = new ArrayList<>(pBatch.getRequests().size());
        for (PrintRequest requests : pBatch.getRequests()) {
            pRequests.add(new PrintRequest_4_7(requests.getItemId().getItemId(), requests.getModelId().getId(), requests.getNumOfCopies()));
        }
	    return new PrintBatch_4_7(pBatch.getBatchId(), pBatch.getBatchName(), pBatch.getUserID(), pRequests);
	}

    @Override
    public void refreshAllLabels() {
        pricerLabelService.refreshAllLabels(true);
        
    }

    @Override
    public void refreshLabels(final Collection<String> barcodes) throws RemoteException {
        if(barcodes==null) {
            log.error("L52222 : Barcodes must be specified");
            throw new RemoteException("Barcodes must be specified");
        }

        // Every barcode is validated before updateBarcodes is called, so one invalid barcode stops
        // the whole refresh.
        Collection<ValidESLBarcode> validBarcodes = new ArrayList<>(barcodes.size());
        try {
            for(String barcode : barcodes) {
                validBarcodes.add(new ValidESLBarcode(barcode));
            }
            pricerLabelService.updateBarcodes(validBarcodes);
        } catch (InvalidBarcodeException e) {
            throw new RemoteException(e.getMessage());
        } 
    }

    @Override
    public void refreshLinkedLabels(final Collection<String> itemIds) throws RemoteException {
        if(itemIds==null) {
            log.error("L52223 : ItemIds must be specified");
            throw new RemoteException("ItemIds must be specified");
        }
        
        // Ids are wrapped in the given order, and refreshItems receives them all in one call.
        Collection<ItemId> itemIdList = new ArrayList<>(itemIds.size());
        itemIdList.addAll(itemIds.stream().map(ItemId::new).collect(Collectors.toList()));
        
        pricerLabelService.refreshItems(itemIdList);
        
    }

	@Override
	public byte[] getPfiBackup(){
		return pfiBackupService.getLastBackupFileData();
	}

	@Override
	public List<PropertyId_4_7> getAllEslPropertyIds() {
		List<ItemProperty> properties = itemPropertyService.getProperties();
		List<PropertyId_4_7> propertyId47List = getProp47(properties, ItemPropertyId.ItemPropertySourceType.LABEL);		
		return propertyId47List;
	}
    
    /**
     * Keeps only properties of the given source type and renames PLLOCATION to LOCATIONID.
     * getAllEslPropertyIds asks for LABEL, getAllItemPropertyIds for ITEM.
     */
    private List<PropertyId_4_7> getProp47(List<ItemProperty> properties, ItemPropertyId.ItemPropertySourceType sourceType){
        List<PropertyId_4_7> propertyId47List = new ArrayList<>(properties.size());
        for(ItemProperty property : properties) {
            if(property.getId().getSourceType() == sourceType) {
                propertyId47List.add(new PropertyId_4_7(returnNamePreservingR47Behavior(property.getId().getName()), property.getId().getNumber()));
            }
        }
        return propertyId47List;
    }
    
    /**
     * Client-to-internal direction: LOCATIONID in any letter case becomes PLLOCATION, and every
     * other name, including null, is returned unchanged. Example: "locationId" becomes
     * "PLLOCATION".
     */
    private String saveNamePreservingR47Behavior(final String name){
        if(PlLocation47.LOCATIONID.name().equalsIgnoreCase(name)) {
           return PlLocation47.PLLOCATION.name();
        }
        return name;
    }
    
    /**
     * Internal-to-client direction: PLLOCATION in any letter case becomes LOCATIONID, and every
     * other name, including null, is returned unchanged. Example: "plLocation" becomes
     * "LOCATIONID".
     */
    private String returnNamePreservingR47Behavior(final String name){
        if(PlLocation47.PLLOCATION.name().equalsIgnoreCase(name)) {
           return PlLocation47.LOCATIONID.name();
        }
        return name;
    }

	@Override
	public List<PropertyId_4_7> getAllItemPropertyIds() {
		List<ItemProperty> properties = itemPropertyService.getProperties();
		List<PropertyId_4_7> propertyId47List = getProp47(properties, ItemPropertyId.ItemPropertySourceType.ITEM);		
		return propertyId47List;
	}
}
