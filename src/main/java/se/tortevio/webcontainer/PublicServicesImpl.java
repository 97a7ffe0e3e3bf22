/*
 * Gathers sixty-two service and helper objects into one Spring bean, so code holding a single
 * PublicServices reference can reach any of them. Spring builds the bean through its one
 * constructor, passing the dependencies in the order given by the @ConstructorProperties list, and
 * the constructor stores each argument in a final field. After construction the object holds no
 * other state and does no work of its own: each getter hands back its stored reference unchanged.
 * No call order is needed beyond construction, because nothing is created lazily and no field can
 * be reassigned.
 */
package se.tortevio.webcontainer;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.autotest.ServerTestService;
import se.tortevio.basesupport.file.FileService;
import se.tortevio.bootloader.diagnostics.DiagnosticsService;
import se.tortevio.dbaccess.PRCHistoryGenerator;
import se.tortevio.dbaccess.util.SystemParameter;
import se.tortevio.esl.articlegroups.ArticleGroupService;
import se.tortevio.esl.backoffice.BackOfficeService;
import se.tortevio.esl.backoffice.BackOfficeStatisticsService;
import se.tortevio.esl.backoffice.picklist.PickListService;
import se.tortevio.esl.central_manager.CentralManagerConfigurationService;
import se.tortevio.esl.cloud.CloudApiService;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.geo.GeoStoreService;
import se.tortevio.esl.imageapi.ImageApiService;
import se.tortevio.esl.item.ItemService;
import se.tortevio.esl.item.itemproperty.ItemPropertyService;
import se.tortevio.esl.security.EslSecurityService;
import se.tortevio.esl.server.BasicServerStatusService;
import se.tortevio.esl.server.ServerAlertService;
import se.tortevio.esl.server.ServerStatusService;
import se.tortevio.esl.server.ServiceWrapperService;
import se.tortevio.esl.ssl.CryptographyService;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.esl.usermanagement.DomainConfigurationService;
import se.tortevio.esl.usermanagement.GroupService;
import se.tortevio.esl.usermanagement.PermissionService;
import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.global.ServerPropertyService;
import se.tortevio.infrastructure.InfrastructureService;
import se.tortevio.infrastructure.basestation.BasestationProxy;
import se.tortevio.job.scheduler.JobScheduler;
import se.tortevio.license.LicenseService;
import se.tortevio.merchandising.MerchandisingListService;
import se.tortevio.pda.PDAConfigurationService;
import se.tortevio.plframetransmission.CalibrationService;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.plframetransmission.TransmissionRequestService;
import se.tortevio.poster.PosterConfigurationService;
import se.tortevio.poster.PosterService;
import se.tortevio.prc_new.PrcService;
import se.tortevio.pricerlabel.ESLSubsetService;
import se.tortevio.pricerlabel.ServerActivityService;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationService;
import se.tortevio.pricerlabel.service.PricerLabelImageService;
import se.tortevio.pricerlabel.service.PricerLabelPersistentPropertiesService;
import se.tortevio.pricerlabel.service.PricerLabelService;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.printstickers.PrinterConfigurationService;
import se.tortevio.printstickers.StickersService;
import se.tortevio.report.ReportService;
import se.tortevio.resources.ResourceService;
import se.tortevio.search.SearchService;
import se.tortevio.statistics.StatisticsService;
import se.tortevio.storeinformation.StoreInformationService;
import se.tortevio.systembackup.pfi.PfiBackupService;
import se.tortevio.tasktolight.TaskToLightService;
import se.tortevio.textfileadaptor.TextAdaptorSubsystem;
import se.tortevio.util.ItemIdModifier;
import se.tortevio.util.VersionUtilInternal;
import se.tortevio.webserver.PageConfigurationService;
import se.tortevio.webserver.UiConfigurationService;

/**
 * The explicit value registers this bean as "PublicServices" rather than the default name Spring
 * derives from the class, "publicServicesImpl". Lookups or qualifiers that use "PublicServices"
 * therefore resolve to this class, and renaming either side breaks the match.
 */
@Service(value = "PublicServices")
public class PublicServicesImpl implements PublicServices {
    /**
     * Static Log4j logger, created once when the class loads and shared by every instance of this
     * bean.
     */
    private static final Logger                                         log = LogManager.getLogger(PublicServicesImpl.class);
    /**
     * Every dependency field from here down is final and assigned only in the constructor, so each
     * reference stays fixed for the bean's lifetime. Under Java's final-field rules, any thread
     * that gets the bean after construction sees these values without further synchronization. The
     * constructor does no null checks, so a null argument would be stored, and the matching getter
     * would return null.
     */
    private final InfrastructureService                                 infraService;
    private final TransmissionRequestService                            transmissionRequestService;
    private final PricerLabelService                                    pricerLabelService;
    /**
     * The short name refers to the ESLConfigurationService type. It is distinct from the other
     * configuration services held below, such as the printer, PDA, poster, UI and central-manager
     * ones, each of which has its own field and getter.
     */
    private final ESLConfigurationService                               configService;
    private final PickListService                                       pickListService;
    private final BasicServerStatusService                              basicServerStatusService;
    private final ReportService                                         reportService;
    private final StickersService                                       stickersService;
    private final PrinterConfigurationService                            printerConfigurationService;
    /**
     * Typed as VersionUtilInternal, and its getter exposes that same type under the shorter name
     * getVersionUtil.
     */
    private final VersionUtilInternal                                   versionUtil;
    private final PRCHistoryGenerator                                   prcHistoryGenerator;
    private final BasestationProxy                                      basestationProxy;
    private final JobScheduler                                          jobScheduler;
    private final PDAConfigurationService                               pdaConfigurationService;
    /**
     * Holds the PricerLabelImageService. This is a separate object from pricerLabelService, and
     * each has its own getter.
     */
    private final PricerLabelImageService                               plImageService;
    private final ItemService                                           itemService;
    private final TextAdaptorSubsystem                                  textAdaptorSubsystem;
    private final BackOfficeService                                     backOfficeService;
    private final ItemPropertyService                                   itemPropertyService;
    private final DeviceCapabilityReader                                deviceCapabilityReader;
    private final PosterConfigurationService                            posterConfigurationService;
    private final StoreInformationService                               storeInformationService;
    /**
     * A SystemParameter from the dbaccess utility package. Like the service fields, it is injected
     * and handed out as the same reference.
     */
    private final SystemParameter                                       systemParameter;
    private final CloudApiService                                       cloudApiService;
    private final ESLSubsetService                                      eslSubsetService;
    private final LicenseService                                        licenseService;
    private final TaskToLightService                                    taskToLightService;
    private final MerchandisingListService                              merchandisingListService;
    private final PosterService                                         posterService;
    private final ArticleGroupService                                   articleGroupService;
    private final PfiBackupService                                      pfiBackupService;
    private final UiConfigurationService                                uiConfigurationService;
    private final PrcService                                            prcService;
    private final ResourceService                                       resourceService;
    private final SearchService                                         searchService;
    private final DiagnosticsService                                    diagnosticsService;
    private final BackOfficeStatisticsService                           backOfficeStatisticsService;
    private final ServerStatusService                                   serverStatusService;
    private final FileService                                           fileService;
    /**
     * The short field name holds a PageConfigurationService, returned by getPageConfigService.
     */
    private final PageConfigurationService                              pageConfigService;
    /**
     * Holds a ServerAlertService. The field and getter drop the "Server" part of the type name.
     */
    private final ServerAlertService                                    alertService;
    private final GeoStoreService                                       geoStoreService;
    private final StatisticsService                                     statisticsService;
    private final EslSecurityService                                    eslSecurityService;
    private final ServerPropertyService                                 serverPropertyService;
    private final IrCloudPositionService                                irCloudPositionService;
    private final PricerLabelFingerprintCalibrationService              pricerLabelFingerprintCalibrationService;
    private final UserService                                           userService;
    private final GroupService                                          groupService;
    private final PermissionService                                     permissionService;
    private final DomainConfigurationService                            domainConfigurationService;
    private final ServiceWrapperService                                 serviceWrapperService;
    private final LinkDepartmentService                                 linkDepartmentService;
    private final CalibrationService                                    calibrationService;
    private final ItemIdModifier                                        itemIdModifier;
    private final CentralManagerConfigurationService                    centralManagerConfigurationService;
    private final ImageApiService                                       imageApiService;
    private final PricerLabelValidationService                          pricerLabelValidationService;
    private final ServerActivityService                                 serverActivityService;
    private final CryptographyService                                   cryptographyService;
    private final ServerTestService                                     serverTestService;
    private final PricerLabelPersistentPropertiesService                pricerLabelPersistentPropertiesService;

    /**
     * From here on, each getter returns its field's reference exactly as stored, with no copying,
     * wrapping or lazy creation. Repeated calls therefore yield the identical object, and any
     * state changed through it is seen by every other holder of that object.
     */
    @Override
    public InfrastructureService getInfraService() {
        return infraService;
    }

    /**
     * Returns the object that the constructor received as its requestService parameter.
     */
    @Override
    public TransmissionRequestService getTransmissionRequestService() {
        return transmissionRequestService;
    }

    @Override
    public PricerLabelService getPricerLabelService() {
        return pricerLabelService;
    }

    /**
     * Returns the ESLConfigurationService. Callers wanting printer, PDA, poster, UI or
     * central-manager configuration must use their own getters instead.
     */
    @Override
    public ESLConfigurationService getConfigService() {
        return configService;
    }

    @Override
    public PickListService getPickListService() {
        return pickListService;
    }

    @Override
    public BasicServerStatusService getBasicServerStatusService() {
        return basicServerStatusService;
    }

    @Override
    public ReportService getReportService() {
        return reportService;
    }

    @Override
    public StickersService getStickersService() {
        return stickersService;
    }

    @Override
    public PrinterConfigurationService getPrinterConfigurationService() {
        return printerConfigurationService;
    }

    @Override
    public VersionUtilInternal getVersionUtil() {
        return versionUtil;
    }

    @Override
    public PRCHistoryGenerator getPrcHistoryGenerator() {
        return prcHistoryGenerator;
    }

    @Override
    public BasestationProxy getBasestationProxy() {
        return basestationProxy;
    }

    @Override
    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    @Override
    public PDAConfigurationService getPdaConfigurationService() {
        return pdaConfigurationService;
    }

    @Override
    public PricerLabelImageService getPlImageService() {
        // Returns the image service for price labels. The label service itself comes from
        // getPricerLabelService.
        return plImageService;
    }

    @Override
    public ItemService getItemService() {
        return itemService;
    }

    @Override
    public TextAdaptorSubsystem getTextAdaptorSubsystem() {
        return textAdaptorSubsystem;
    }

    @Override
    public BackOfficeService getBackOfficeService() {
        return backOfficeService;
    }

    @Override
    public ItemPropertyService getItemPropertyService() {
        return itemPropertyService;
    }

    @Override
    public DeviceCapabilityReader getDeviceCapabilityReader() {
        return deviceCapabilityReader;
    }

    @Override
    public PosterConfigurationService getPosterConfigurationService() {
        return posterConfigurationService;
    }

    @Override
    public StoreInformationService getStoreInformationService() {
        return storeInformationService;
    }

    /**
     * Returns the injected SystemParameter unchanged. Reads and writes made through it affect the
     * same object that every other caller shares.
     */
    @Override
    public SystemParameter getSystemParameter() {
        return systemParameter;
    }

    @Override
    public CloudApiService getCloudApiService() {
        return cloudApiService;
    }

    @Override
    public ESLSubsetService getEslSubsetService() {
        return eslSubsetService;
    }

    @Override
    public LicenseService getLicenseService() {
        return licenseService;
    }

    @Override
    public TaskToLightService getTaskToLightService() {
        return taskToLightService;
    }

    @Override
    public MerchandisingListService getMerchandisingListService() {
        return merchandisingListService;
    }

    @Override
    public PosterService getPosterService() {
        return posterService;
    }

    @Override
    public ArticleGroupService getArticleGroupService() {
        return articleGroupService;
    }

    @Override
    public PfiBackupService getPfiBackupService() {
        return pfiBackupService;
    }

    @Override
    public UiConfigurationService getUiConfigurationService() {
        return uiConfigurationService;
    }

    @Override
    public PrcService getPrcService() {
        return prcService;
    }

    @Override
    public ResourceService getResourceService() {
        return resourceService;
    }

    @Override
    public SearchService getSearchService() {
        return searchService;
    }

    @Override
    public DiagnosticsService getDiagnosticsService() {
        return diagnosticsService;
    }

    @Override
    public BackOfficeStatisticsService getBackOfficeStatisticsService() {
        return backOfficeStatisticsService;
    }

    @Override
    public ServerStatusService getServerStatusService() {
        return serverStatusService;
    }

    @Override
    public FileService getFileService() {
        return fileService;
    }

    /**
     * The getter keeps the short name of the field, while the returned type is
     * PageConfigurationService.
     */
    @Override
    public PageConfigurationService getPageConfigService() {
        return pageConfigService;
    }

    @Override
    public ServerAlertService getAlertService() {
        // The getter name says "alert", and the object returned is the ServerAlertService stored
        // in alertService.
        return alertService;
    }

    @Override
    public GeoStoreService getGeoStoreService() {
        return geoStoreService;
    }

    @Override
    public StatisticsService getStatisticsService() {
        return statisticsService;
    }

    @Override
    public EslSecurityService getEslSecurityService() {
        return eslSecurityService;
    }

    @Override
    public ServerPropertyService getServerPropertyService() {
        return serverPropertyService;
    }

    @Override
    public IrCloudPositionService getIrCloudPositionService() {
        return irCloudPositionService;
    }

    @Override
    public PricerLabelFingerprintCalibrationService getPricerLabelFingerprintCalibrationService() {
        return pricerLabelFingerprintCalibrationService;
    }

    @Override
    public UserService getUserService() {
        return userService;
    }

    @Override
    public GroupService getGroupService() {
        return groupService;
    }

    @Override
    public PermissionService getPermissionService() {
        return permissionService;
    }

    @Override
    public DomainConfigurationService getDomainConfigurationService() {
        return domainConfigurationService;
    }

    @Override
    public ServiceWrapperService getServiceWrapperService() {
        return serviceWrapperService;
    }

    @Override
    public LinkDepartmentService getLinkDepartmentService() {
        return linkDepartmentService;
    }

    @Override
    public CalibrationService getCalibrationService() {
        return calibrationService;
    }

    @Override
    public ItemIdModifier getItemIdModifier() {
        return itemIdModifier;
    }

    @Override
    public CentralManagerConfigurationService getCentralManagerConfigurationService() {
        return centralManagerConfigurationService;
    }

    @Override
    public ImageApiService getImageApiService() {
        return imageApiService;
    }

    @Override
    public PricerLabelValidationService getPricerLabelValidationService() {
        return pricerLabelValidationService;
    }

    @Override
    public ServerActivityService getServerActivityService() {
        return serverActivityService;
    }

    @Override
    public CryptographyService getCryptographyService() {
        return cryptographyService;
    }

    @Override
    public ServerTestService getServerTestService() {
        return serverTestService;
    }

    @Override
    public PricerLabelPersistentPropertiesService getPricerLabelPersistentPropertiesService() {
        return pricerLabelPersistentPropertiesService;
    }


    /**
     * Maps constructor parameters to property names by position: the i-th string names the i-th
     * parameter. For example, the second entry, "transmissionRequestService", labels the parameter
     * declared as requestService. Spring reads this annotation as the parameter names when it
     * matches constructor arguments by name, which it uses when more than one bean of a type
     * qualifies. Inserting a parameter without inserting its name at the same index would
     * therefore mislabel every later argument. Spring uses this class's only constructor for
     * injection and resolves each parameter to a bean of the declared type. If one cannot be
     * resolved, context startup fails and this bean is never created.
     */
    @ConstructorProperties({"infraService",
            "transmissionRequestService",
            "pricerLabelService",
            "configService",
            "pickListService",
            "basicServerStatusService",
            "reportService",
            "stickersService",
            "printerConfigurationService",
            "versionUtil",
            "prcHistoryGenerator",
            "basestationProxy",
            "jobScheduler",
            "pdaConfigurationService",
            "plImageService",
            "itemService",
            "textAdaptorSubsystem",
            "backOfficeService",
            "itemPropertyService",
            "deviceCapabilityReader",
            "posterConfigurationService",
            "storeInformationService",
            "systemParameter",
            "cloudApiService",
            "eslSubsetService",
            "licenseService",
            "taskToLightService",
            "merchandisingListService",
            "posterService",
            "articleGroupService",
            "pfiBackupService",
            "uiConfigurationService",
            "prcService",
            "resourceService",
            "searchService",
            "diagnosticsService",
            "backOfficeStatisticsService",
            "serverStatusService",
            "fileService",
            "pageConfigService",
            "alertService",
            "geoStoreService",
            "statisticsService",
            "eslSecurityService",
            "serverPropertyService",
            "irCloudPositionService",
            "pricerLabelFingerprintCalibrationService",
            "userService",
            "groupService",
            "permissionService",
            "domainConfigurationService",
            "serviceWrapperService",
            "linkDepartmentService",
            "calibrationService",
            "itemIdModifier",
            "centralManagerConfigurationService",
            "imageApiService",
            "pricerLabelValidationService",
            "serverActivityService",
            "cryptographyService",
            "serverTestService",
            "pricerLabelPersistentPropertiesService"
    })
    public PublicServicesImpl(InfrastructureService infraService, TransmissionRequestService requestService, PricerLabelService pricerLabelService, ESLConfigurationService configService,
                              PickListService pickListService, BasicServerStatusService basicServerStatusService, ReportService reportService, StickersService stickersService, PrinterConfigurationService printerConfigurationService,
                              VersionUtilInternal versionUtil, PRCHistoryGenerator prcHistoryGenerator, BasestationProxy basestationProxy, JobScheduler jobScheduler,
                              PDAConfigurationService pdaConfigurationService, PricerLabelImageService plImageService, ItemService itemService, TextAdaptorSubsystem textAdaptorSubsystem, BackOfficeService backOfficeService,
                              ItemPropertyService itemPropertyService, DeviceCapabilityReader deviceCapabilityReader, PosterConfigurationService posterConfigurationService, StoreInformationService storeInformationService,
                              SystemParameter systemParameter, CloudApiService cloudApiService, ESLSubsetService eslSubsetService, LicenseService licenseService, TaskToLightService taskToLightService,
                              MerchandisingListService merchandisingListService, PosterService posterService, ArticleGroupService articleGroupService, PfiBackupService pfiBackupService, UiConfigurationService uiConfigurationService,
                              PrcService prcService, ResourceService resourceService, SearchService searchService, DiagnosticsService diagnosticsService, BackOfficeStatisticsService backOfficeStatisticsService,
                              ServerStatusService serverStatusService, FileService fileService, PageConfigurationService pageConfigService, ServerAlertService alertService, GeoStoreService geoStoreService,
                              StatisticsService statisticsService, EslSecurityService eslSecurityService, ServerPropertyService serverPropertyService, IrCloudPositionService irCloudPositionService,
                              PricerLabelFingerprintCalibrationService pricerLabelFingerprintCalibrationService, UserService userService, GroupService groupService, PermissionService permissionService,
                              DomainConfigurationService domainConfigurationService, ServiceWrapperService serviceWrapperService, LinkDepartmentService linkDepartmentService, CalibrationService calibrationService,
                              ItemIdModifier itemIdModifier, CentralManagerConfigurationService centralManagerConfigurationService, ImageApiService imageApiService, PricerLabelValidationService pricerLabelValidationService,
                              ServerActivityService serverActivityService, CryptographyService cryptographyService, ServerTestService serverTestService, PricerLabelPersistentPropertiesService pricerLabelPersistentPropertiesService) {
        // Plain assignments in declaration order. Because every field is final, the compiler
        // rejects the constructor if any field is left unassigned or assigned twice, so deleting
        // or duplicating one of these lines fails the build rather than producing a half-filled
        // bean.
        this.infraService = infraService;
        // No "this." prefix is needed here, because the parameter has a different name from the
        // field. The left side resolves to the field since no parameter or local variable is
        // called transmissionRequestService.
        transmissionRequestService = requestService;
        this.pricerLabelService = pricerLabelService;
        this.configService = configService;
        this.pickListService = pickListService;
        this.basicServerStatusService = basicServerStatusService;
        this.reportService = reportService;
        this.stickersService = stickersService;
        this.printerConfigurationService = printerConfigurationService;
        this.versionUtil = versionUtil;
        this.prcHistoryGenerator = prcHistoryGenerator;
        this.basestationProxy = basestationProxy;
        this.jobScheduler = jobScheduler;
        this.pdaConfigurationService = pdaConfigurationService;
        this.plImageService = plImageService;
        this.itemService = itemService;
        this.textAdaptorSubsystem = textAdaptorSubsystem;
        this.backOfficeService = backOfficeService;
        this.itemPropertyService = itemPropertyService;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.posterConfigurationService = posterConfigurationService;
        this.storeInformationService = storeInformationService;
        this.systemParameter = systemParameter;
        this.cloudApiService = cloudApiService;
        this.eslSubsetService = eslSubsetService;
        this.licenseService = licenseService;
        this.taskToLightService = taskToLightService;
        this.merchandisingListService = merchandisingListService;
        this.posterService = posterService;
        this.articleGroupService = articleGroupService;
        this.pfiBackupService = pfiBackupService;
        this.uiConfigurationService = uiConfigurationService;
        this.prcService = prcService;
        this.resourceService = resourceService;
        this.searchService = searchService;
        this.diagnosticsService = diagnosticsService;
        this.backOfficeStatisticsService = backOfficeStatisticsService;
        this.serverStatusService = serverStatusService;
        this.fileService = fileService;
        this.pageConfigService = pageConfigService;
        this.alertService = alertService;
        this.geoStoreService = geoStoreService;
        this.statisticsService = statisticsService;
        this.eslSecurityService = eslSecurityService;
        this.serverPropertyService = serverPropertyService;
        this.irCloudPositionService = irCloudPositionService;
        this.pricerLabelFingerprintCalibrationService = pricerLabelFingerprintCalibrationService;
        this.userService = userService;
        this.groupService = groupService;
        this.permissionService = permissionService;
        this.domainConfigurationService = domainConfigurationService;
        this.serviceWrapperService = serviceWrapperService;
        this.linkDepartmentService = linkDepartmentService;
        this.calibrationService = calibrationService;
        this.itemIdModifier = itemIdModifier;
        this.centralManagerConfigurationService = centralManagerConfigurationService;
        this.imageApiService = imageApiService;
        this.pricerLabelValidationService = pricerLabelValidationService;
        this.serverActivityService = serverActivityService;
        this.cryptographyService = cryptographyService;
        this.serverTestService = serverTestService;
        // Final assignment. Once the constructor returns, the bean is complete, and no other
        // method in the class changes any field.
        this.pricerLabelPersistentPropertiesService = pricerLabelPersistentPropertiesService;
    }

}
