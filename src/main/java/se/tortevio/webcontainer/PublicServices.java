/*
 * Lists, one getter per service, everything the web container exposes to its web applications. The
 * interface holds no state and requires no call order. Whether a getter returns a shared instance
 * or a new one depends on the bean that implements it. Adding a getter obliges every
 * implementation to supply it. Removing one, or changing its return type, breaks web applications
 * compiled against this interface. Several getter names are shortened forms of their return types,
 * so search by type when tracing where a service is used.
 */
package se.tortevio.webcontainer;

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
 * The services that the web container hands to the web applications: the PublicServices bean is
 * bound into each web application's JNDI scope.
 */
public interface PublicServices {

    /**
     * The name is shortened; the return type is InfrastructureService.
     */
    InfrastructureService getInfraService();

    TransmissionRequestService getTransmissionRequestService();

    PricerLabelService getPricerLabelService();

    /**
     * Returns ESLConfigurationService from plproductmanagement, not the PDA or poster
     * configuration services, which have their own getters.
     */
    ESLConfigurationService getConfigService();

    PickListService getPickListService();

    BasicServerStatusService getBasicServerStatusService();

    ReportService getReportService();

    StickersService getStickersService();

    PrinterConfigurationService getPrinterConfigurationService();

    /**
     * The getter drops the Internal suffix of the returned type VersionUtilInternal.
     */
    VersionUtilInternal getVersionUtil();

    /**
     * Comes from the dbaccess package, as does getSystemParameter, rather than from a service
     * package.
     */
    PRCHistoryGenerator getPrcHistoryGenerator();

    /**
     * Returns a basestation proxy type, separate from the InfrastructureService given by
     * getInfraService.
     */
    BasestationProxy getBasestationProxy();

    JobScheduler getJobScheduler();

    PDAConfigurationService getPdaConfigurationService();

    /**
     * The name is shortened; the return type is PricerLabelImageService.
     */
    PricerLabelImageService getPlImageService();

    ItemService getItemService();

    /**
     * Returns the text-file adaptor subsystem type, which does not end in Service.
     */
    TextAdaptorSubsystem getTextAdaptorSubsystem();

    BackOfficeService getBackOfficeService();

    ItemPropertyService getItemPropertyService();

    DeviceCapabilityReader getDeviceCapabilityReader();

    PosterConfigurationService getPosterConfigurationService();

    StoreInformationService getStoreInformationService();

    /**
     * Returns SystemParameter from dbaccess.util, one of the few types here whose name does not
     * end in Service.
     */
    SystemParameter getSystemParameter();

    CloudApiService getCloudApiService();

    ESLSubsetService getEslSubsetService();

    LicenseService getLicenseService();

    TaskToLightService getTaskToLightService();

    MerchandisingListService getMerchandisingListService();

    PosterService getPosterService();

    ArticleGroupService getArticleGroupService();

    PfiBackupService getPfiBackupService();

    UiConfigurationService getUiConfigurationService();

    PrcService getPrcService();

    ResourceService getResourceService();

    SearchService getSearchService();

    DiagnosticsService getDiagnosticsService();

    BackOfficeStatisticsService getBackOfficeStatisticsService();

    ServerStatusService getServerStatusService();

    FileService getFileService();

    /**
     * The name is shortened; it returns PageConfigurationService from the webserver package, as
     * does getUiConfigurationService.
     */
    PageConfigurationService getPageConfigService();

    /**
     * The getter name leaves out the Server part of the returned ServerAlertService.
     */
    ServerAlertService getAlertService();

    GeoStoreService getGeoStoreService();

    StatisticsService getStatisticsService();

    EslSecurityService getEslSecurityService();

    ServerPropertyService getServerPropertyService();

    IrCloudPositionService getIrCloudPositionService();

    PricerLabelFingerprintCalibrationService getPricerLabelFingerprintCalibrationService();

    /**
     * This getter and the next three all return types from the esl.usermanagement package.
     */
    UserService getUserService();

    GroupService getGroupService();

    PermissionService getPermissionService();

    DomainConfigurationService getDomainConfigurationService();

    ServiceWrapperService getServiceWrapperService();

    LinkDepartmentService getLinkDepartmentService();

    CalibrationService getCalibrationService();

    /**
     * Returns ItemIdModifier from the util package, not a service type.
     */
    ItemIdModifier getItemIdModifier();

    CentralManagerConfigurationService getCentralManagerConfigurationService();

    ImageApiService getImageApiService();

    PricerLabelValidationService getPricerLabelValidationService();

    ServerActivityService getServerActivityService();

    CryptographyService getCryptographyService();

    ServerTestService getServerTestService();

    PricerLabelPersistentPropertiesService getPricerLabelPersistentPropertiesService();
}
