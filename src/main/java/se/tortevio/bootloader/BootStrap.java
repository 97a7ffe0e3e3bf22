/*
 * Boots the server process by bringing up its subsystems, background jobs and public remote
 * interfaces in a fixed order. bootStrapServer initializes services, drops unknown stored
 * parameters and registers scheduled jobs on the shared scheduler store. It then builds the public
 * API objects and starts the web container. Next it creates a Jetty server for SOAP endpoints,
 * registers RMI and web service interfaces according to HTTPS mode and license features, and
 * starts worker threads, services, label handling and the central manager connection. The fields
 * server, context, publicRegistry, endpoints and the two public API fields are shared state, and a
 * license listener re-runs registration against them whenever the license changes.
 * bootStrapServerPrc is a much shorter path that only runs the first four initialization steps.
 */
package se.tortevio.bootloader;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.ws.Endpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.spi.DelegatingThreadPool;
import org.eclipse.jetty.http.spi.JettyHttpServerProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.ImageUtils;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.PRCHistoryGenerator;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.PfiService;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.central_manager.CentralManagerService;
import se.tortevio.esl.imageapi.DropFolderService;
import se.tortevio.esl.imageapi.ImageApiService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.security.EslSecurityServiceInternal;
import se.tortevio.esl.security.UuidService;
import se.tortevio.esl.server.AlertDataCollector;
import se.tortevio.esl.server.BasicServerStatusService;
import se.tortevio.esl.server.PostInstallConfigService;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.ssl.CryptographyService;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.global.ServerPropertyServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.BasestationProxyInternal;
import se.tortevio.infrastructure.basestation.ir.IRBsInfraMonitorThread;
import se.tortevio.infrastructure.basestationframecommunication.EthernetDatagramReaderThread;
import se.tortevio.interfaces.auth.PricerRmiSocketFactory;
import se.tortevio.interfaces.common.ApiErrorHandler;
import se.tortevio.interfaces.lab.PricerLabAPI;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.rmi.PricerLabAPIRmiImpl;
import se.tortevio.interfaces.rmi.PricerPublicAPIRmiImpl_4_7;
import se.tortevio.interfaces.rmi.PricerPublicAPIRmiImpl_5_0;
import se.tortevio.interfaces.rmi.PricerPublicApiConnectorImpl_5_0;
import se.tortevio.interfaces.ws.PricerLabAPIWsImpl;
import se.tortevio.interfaces.ws.PricerPublicAPIWsImpl_4_7;
import se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWsImpl_5_0;
import se.tortevio.item.ItemProxy;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.license.InfraLicenseService;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.plframetransmission.LinkDepartmentService;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.TransmissionTimeCounterService;
import se.tortevio.plframetransmission.TransmissionTimeUpdater;
import se.tortevio.plframetransmission.roam.RoamScheduler;
import se.tortevio.plframetransmission.roam.RoamingConfigInfo;
import se.tortevio.poster.PosterConfigurationServiceInternal;
import se.tortevio.poster.PosterServiceInternal;
import se.tortevio.prc_new.PrcServiceInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.dm.PreloadKeyCodes;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveJob;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.printstickers.ChangedStickersService;
import se.tortevio.printstickers.PrintDispatcher;
import se.tortevio.printstickers.PrinterConfigurationServiceInternal;
import se.tortevio.printstickers.StickersServiceInternal;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.r3_3.discovery.Discovery;
import se.tortevio.r3_3.maintenance.SystemPurgeThread;
import se.tortevio.r3_3.maintenance.UnlinkedWithoutResponseHandler;
import se.tortevio.report.ReportServiceInternal;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.systembackup.pfi.PfiBackupServiceInternal;
import se.tortevio.tasktolight.TaskToLightServiceInternal;
import se.tortevio.textfileadaptor.TextAdaptorSubsystemInternal;
import se.tortevio.util.KeyCodeSystemParameterValidator;
import se.tortevio.util.VersionUtilInternal;
import se.tortevio.webcontainer.WebContainer;

/**
 * Spring component registered under the bean name "BootStrap", with every collaborator injected
 * into a field. The three package-private setters at the end let a caller replace the system
 * parameter service, the license service and the 4.7 API object without a container.
 */
@Component("BootStrap")
public class BootStrap {

    @Autowired
    private TextAdaptorSubsystemInternal textAdaptorSubsystem;
    @Autowired
    private CommonServices commonServices;
    @Autowired
    private ItemProxy itemProxy;
    @Autowired
    private InfrastructureServiceInternal infraService;
    @Autowired
    private SchedulerStore scheduleStore;
    @Autowired
    private SystemParameterInternal systemParameter;
    @Autowired
    private PrintDispatcher printDispatcher;
    @Autowired
    private Discovery discovery;
    @Autowired
    private PosterServiceInternal posterService;
    @Autowired
    private JobSchedulerInternal jobScheduler;
    @Autowired
    private BackOfficeServiceInternal backOfficeService;
    @Autowired
    private PfiService pfiService;
    @Autowired
    private EslSecurityServiceInternal ess;
    @Autowired
    private VersionUtilInternal versionUtil;
    @Autowired
    private LicenseServiceInternal licenseService;
    @Autowired
    private PricerLabelServiceInternal pricerLabelService;
    @Autowired
    private DropFolderService dfs;
    @Autowired
    private InfraLicenseService infraLicenseService;
    @Autowired
    private ImageUtils imageUtils;
    @Autowired
    private DeviceCapabilityReaderInternal deviceCapabilityReader;
    @Autowired
    private ESLConfigurationServiceInternal eslConfigurationService;
    @Autowired
    private PRCHistoryGenerator prcHistoryGenerator;
    @Autowired
    private PreloadKeyCodes preloadKeyCodes;
    @Autowired
    private WebContainer webContainer;
    @Autowired
    private ServerAlertServiceInternal alertService;
    @Autowired
    private ApiErrorHandler apiErrorHandler;
    @Autowired
    private BasestationProxyInternal basestationProxy;
    @Autowired
    private TransmissionRequestServiceInternal transmissionRequestServiceInternal;
    @Autowired
    private ItemServiceInternal itemService;
    @Autowired
    private ImageApiService imageApiService;
    @Autowired
    private ServerStatusServiceInternal serverStatusService;
    @Autowired
    private ServerPropertyServiceInternal propertyService;
    @Autowired
    private PrcServiceInternal prcService;
    @Autowired
    private StickersServiceInternal stickersService;
    @Autowired
    private PfiBackupServiceInternal pfiBackupService;
    @Autowired
    private PrinterConfigurationServiceInternal printerConfigService;
    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;
    @Autowired
    private ESLSubsetServiceInternal eslSubsetService;
    @Autowired
    private BasicServerStatusService basicServerStatusService;
    @Autowired
    private ReportServiceInternal reportService;
    @Autowired
    private PosterConfigurationServiceInternal posterConfigurationService;
    @Autowired
    private PickListServiceInternal pickListService;
    @Autowired
    private TaskToLightServiceInternal taskToLightService;
    @Autowired
    private ChangedStickersService changedStickersService;
    @Autowired
    private TransmissionTimeUpdater transmissionTimeUpdater;
    @Autowired
    private LinkDepartmentService linkDepartmentService;
    @Autowired
    private CryptographyService cryptographyService;
    @Autowired
    private CentralManagerService centralManagerService;
    @Autowired
    private TransmissionTimeCounterService transmissionTimeCounterService;
    @Autowired
    private PricerLabelTimelineService pricerLabelTimelineService;
    @Autowired
    private PostInstallConfigService postInstallConfigService;
    @Autowired
    private UuidService uuidService;

    /**
     * Jetty server that hosts the 4.7 and 5.0 SOAP endpoints on the API_PORT_WEBSERVICES port.
     * bootStrapServer creates it unstarted, and registerWebServices starts it, or replaces it with
     * a fresh instance when called with restart set.
     */
    private Server server;
    /**
     * Handler collection installed on server; every endpoint published by registerWebServices gets
     * its context from WebContainer.buildNew with this collection, so it must be replaced whenever
     * server is replaced.
     */
    private ContextHandlerCollection context;

    /**
     * One RMI registry shared by the 4.7, 5.0 and lab registrations. Whichever of them runs first
     * while it is null creates it on the API_PORT_PUBLIC_API_4_7 port, and it is never recreated
     * after that.
     */
    private Registry publicRegistry;

    private static final Logger log = LogManager.getLogger(BootStrap.class);
    /**
     * instantiatePublicAPIs first stores a dynamic proxy here. Each later call of
     * registerPublicRMIInterface_4_7 wraps the current value in PricerAPI_4_7_Delegate, so web
     * service wrappers built afterwards see the wrapped object.
     */
    private PricerPublicAPI_4_7 pricerPublicAPI_4_7;
    /**
     * Follows the same pattern as the 4.7 field: a proxy at first, then wrapped in
     * PricerAPI_5_0_Delegate by every call of registerPublicRMIInterface_5_0.
     */
    private PricerPublicAPI_5_0 pricerPublicAPI_5_0;
    /**
     * SOAP endpoints published by registerWebServices. Only the 4.7 and 5.0 public endpoints are
     * removed and re-added here; the HTTPS connector endpoint and the lab endpoints are never put
     * into this list.
     */
    private List<Endpoint> endpoints = new  ArrayList<>();

    /**
     * Values compared with the HTTPS_MODE parameter. HTTPS_ONLY suppresses RMI and the Jetty SOAP
     * endpoints, either value adds the HTTPS connector, and any other value is treated as plain
     * HTTP by every check in this class.
     */
    private static final String  https_only_mode = "HTTPS_ONLY";
    private static final String  http_and_https_mode= "HTTP_AND_HTTPS";

    /**
     * Call to bootstrap the whole server.
     *
     * @throws InitializationException if there is something wrong in the system
     * that prevents it from working correctly.
     */
    void bootStrapServer() throws InitializationException {

        // Subsystems are initialized before anything else. An InitializationException from any
        // step propagates out of bootStrapServer uncaught, so none of the later steps run.
        initializeSubsystems();

        // Cleanup runs before the ports, HTTPS mode and local address are read below, so those
        // reads go against the pruned and recached parameter set.
        removeUnknownSystemParameters();

        // The RMI key is generated before any RMI socket factory or registry is set up in
        // registerPublicInterfaces.
        cryptographyService.generateRmiKey();

        // All of these jobs register with the one shared scheduleStore. Only the first and the
        // last registration are logged.
        SystemPurgeThread.createAndRegisterWithScheduler(scheduleStore);
        log.info("L44433 : Init: SystemPurge thread started.");

        RoamScheduler.schedule(scheduleStore);

        UnlinkedWithoutResponseHandler.createAndRegisterWithScheduler(scheduleStore);

        IRBsInfraMonitorThread.scheduleMonitor(scheduleStore);

        AlertDataCollector.createAndRegisterWithScheduler(scheduleStore);

        FlashLedKeepAliveJob.registerJob(scheduleStore);
        log.info("L44434 : Init: Scheduler regsitrations performed.");

        // Raises this thread one step above normal priority. Threads created from it later inherit
        // that priority unless they set their own, so the WebContainer and Print Queue threads run
        // at NORM_PRIORITY + 1.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);

        // Lab builds get a warning alert added at boot.
        if (JarVersionParser.isLabVersion()) {
            alertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.LabRelease, false, "alert.mesage.labRelease"));
        }
        // The APIs must exist before startWeb, because addHttpsAPIConnector wraps
        // pricerPublicAPI_5_0, and before registerPublicInterfaces, which wraps and binds both API
        // fields.
        instantiatePublicAPIs();
        startWeb();
        // The web services server is built but not started here. registerWebServices starts it
        // after the endpoints have been published on it.
        context = new ContextHandlerCollection();

        // The QueuedThreadPool is wrapped in DelegatingThreadPool, the pool type expected by
        // Jetty's HTTP server SPI bridge.
        server = new Server(new DelegatingThreadPool(new QueuedThreadPool()));

        ServerConnector connector = new ServerConnector(server);
        connector.setPort(systemParameter.getInt(SystemParameters.API_PORT_WEBSERVICES));
        server.addConnector(connector);
        server.setHandler(context);
        // Hands this server to the Jetty SPI provider, so JAX-WS endpoints published through the
        // HTTP server SPI are served by this Jetty instance. registerWebServices repeats this call
        // whenever it replaces server.
        JettyHttpServerProvider.setServer(server);

        // When LOCAL_IP_ADDRESS is non-empty, it becomes the java.rmi.server.hostname that
        // exported RMI objects advertise to clients. This must be set before
        // registerPublicInterfaces exports anything; a null or empty value leaves the JVM default
        // in place.
        String localIpAddress = systemParameter.getString(SystemParameters.LOCAL_IP_ADDRESS);
        if (localIpAddress != null && localIpAddress.length() > 0) {
            System.setProperty("java.rmi.server.hostname", localIpAddress);
        }

        // Registers RMI (unless HTTPS_ONLY) and web services, and installs the license listener
        // that later repeats both.
        registerPublicInterfaces();

        // Start listening for Print requests
        new Thread(printDispatcher, "Print Queue").start();
        // The Print Queue thread is started without an explicit priority, so it inherits
        // NORM_PRIORITY + 1 from this thread.
        log.debug("L44437 : Init: Print service started.");


        Thread thread = new Thread(changedStickersService, "Changed Sticker");
        // MIN_PRIORITY + 2 gives priority 3 on the standard 1 to 10 scale, below the boot thread's
        // 6.
        thread.setPriority(Thread.MIN_PRIORITY + 2);
        thread.start();

        log.debug("L90195 : Init: Changed Sticker service started.");


        Thread transmissionThread = new Thread(transmissionTimeUpdater, "Transmission time updater");
        // Priority 1, the lowest, so transmission time updates yield to the other threads started
        // here.
        transmissionThread.setPriority(Thread.MIN_PRIORITY);
        transmissionThread.start();

        log.debug("L45590 : Init: Transmission time updater started.");

        // Item updates, back office, PFI, text adaptor and drop folder processing start only after
        // the APIs, web services and worker threads are in place.
        startServices();

        /////////////////////////////////////////////////
        // HANDLE ESLS
        ////////////////////////////////////////////////
        handleLabels();

        /////////////////////////////////////////////////
        // CENTRAL MANAGER
        ////////////////////////////////////////////////

        connectToCentralManager();

        // Logged only when every step above has returned without throwing.
        log.info("I37078 : Init: Completed.");
    }

    /**
     * Starts the web container on its own thread. In HTTPS_ONLY or HTTP_AND_HTTPS mode it then
     * waits a fixed five seconds before publishing the 5.0 SOAP endpoint on the container's Jetty
     * context. An interrupt only shortens the wait: it is logged and the connector is still added.
     */
    private void startWeb() {
        new Thread(webContainer, "WebContainer").start();
        if (systemParameter.getString(SystemParameters.HTTPS_MODE).equals(https_only_mode) || systemParameter.getString(SystemParameters.HTTPS_MODE).equals(http_and_https_mode)) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                log.warn("L46281 : Interrupted while waiting for server to start");
            }
            addHttpsAPIConnector();
        }
    }

    /**
     * Thin wrapper. Any InitializationException from the connect call propagates out of
     * bootStrapServer.
     */
    private void connectToCentralManager() throws InitializationException {
        centralManagerService.connect();
    }

    /**
     * RMI registration is skipped in HTTPS_ONLY mode. registerWebServices is always called, but it
     * does nothing in that mode either. The listener registered at the end handles license
     * changes: it unbinds the RMI names whose feature was lost, rebinds any name not yet bound,
     * and rebuilds the Jetty endpoints with restart set to true. Failures inside the listener are
     * only logged.
     */
    private void registerPublicInterfaces() throws InitializationException {
        if(!systemParameter.getString(SystemParameters.HTTPS_MODE).equals(https_only_mode)) {
            registerPublicRMIInterface_4_7();
            registerPublicRMIInterface_5_0();
            log.info("L44435 : Init: RMI interfaces registered.");
        }
        registerWebServices(false);
        log.info("L44436 : Init: WS interfaces registered.");

        licenseService.addListener(() -> {
            try {
                unbindRmi();
                if (!systemParameter.getString(SystemParameters.HTTPS_MODE).equals(https_only_mode)) {
                    registerPublicRMIInterface_4_7();
                    registerPublicRMIInterface_5_0();
                }
                registerWebServices(true);
            } catch (RemoteException | InitializationException e) {
                log.error("L44860 : Could register apis", e);
            }
        });
    }

    /**
     * Each API is built from the injected services, then replaced by a java.lang.reflect.Proxy.
     * The proxy implements only the one API interface and routes every call through
     * PricerAPI_InvocationHandler around the original object. A RemoteException from either
     * constructor is turned into an InitializationException that aborts the boot.
     */
    private void instantiatePublicAPIs() throws InitializationException {
        try {
            pricerPublicAPI_4_7 = new PricerPublicAPIRmiImpl_4_7(
                    imageApiService,
                    backOfficeService,
                    serverStatusService,
                    pricerLabelService,
                    infraService,
                    eslSubsetService,
                    versionUtil,
                    itemService,
                    propertyService,
                    basicServerStatusService,
                    reportService,
                    posterConfigurationService,
                    eslConfigurationService,
                    posterService,
                    prcService,
                    stickersService,
                    printerConfigService,
                    pfiBackupService,
                    itemPropertyService,
                    linkDepartmentService,
                    systemParameter);

            pricerPublicAPI_5_0 = new PricerPublicAPIRmiImpl_5_0(
                    apiErrorHandler,
                    serverStatusService,
                    pricerLabelService,
                    infraService,
                    eslSubsetService,
                    versionUtil,
                    itemService,
                    propertyService,
                    basicServerStatusService,
                    reportService,
                    posterConfigurationService,
                    eslConfigurationService,
                    posterService,
                    prcService,
                    stickersService,
                    printerConfigService,
                    pfiBackupService,
                    itemPropertyService,
                    imageApiService,
                    backOfficeService,
                    pickListService,
                    taskToLightService,
                    linkDepartmentService,
                    systemParameter);

            pricerPublicAPI_4_7 = (PricerPublicAPI_4_7) Proxy.newProxyInstance(BootStrap.class.getClassLoader(),
                    new Class[]{PricerPublicAPI_4_7.class}, new PricerAPI_InvocationHandler(pricerPublicAPI_4_7));
            pricerPublicAPI_5_0 = (PricerPublicAPI_5_0) Proxy.newProxyInstance(BootStrap.class.getClassLoader(),
                    new Class[]{PricerPublicAPI_5_0.class}, new PricerAPI_InvocationHandler(pricerPublicAPI_5_0));

        } catch (RemoteException e) {
            throw new InitializationException("Exception when creating apis.", e);
        }
    }

    /**
     * Every stored raw name for which SystemParameters.exists is false is removed. For example, of
     * two stored names where only one is known, only the unknown one is deleted. The cache is
     * cleared afterwards so later reads do not return values held from before the removal.
     */
    private void removeUnknownSystemParameters() {
        systemParameter.getAllSystemParametersRaw()
                .stream()
                .filter(s -> !SystemParameters.exists(s))
                .forEach(s -> systemParameter.removeRawSystemParameter(s));

        systemParameter.clearCache();
    }

    /**
     * Collects the IPv4 addresses of every network interface, with no filter for loopback or down
     * interfaces; IPv6 addresses are skipped. A host with no IPv4 address yields an empty list,
     * and then registerWebServices publishes no 4.7, 5.0 or lab SOAP endpoints.
     */
    private List<InetAddress> getNetworkInterfaces() throws SocketException {
        List<InetAddress> ipList = new ArrayList<>();

        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.getInetAddresses().hasMoreElements()) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        ipList.add(address);
                    }
                }
            }
        }
        return ipList;
    }

    /**
     * Does nothing in HTTPS_ONLY mode. With restart set, it stops the current Jetty server and
     * builds a new server and context configured like the one in bootStrapServer. If stop throws,
     * the warning is logged and the old server and context are kept. The endpoint list is then
     * pruned, endpoints are republished by license, and the server is started.
     */
    void registerWebServices(boolean restart) throws InitializationException {
        if(!systemParameter.getString(SystemParameters.HTTPS_MODE).equals(https_only_mode)) {
            try {
                try {
                    if (restart) {
                        server.stop();
                        context = new ContextHandlerCollection();
                        server = new Server(new DelegatingThreadPool(new QueuedThreadPool()));
                        ServerConnector connector = new ServerConnector(server);
                        connector.setPort(systemParameter.getInt(SystemParameters.API_PORT_WEBSERVICES));
                        server.addConnector(connector);
                        server.setHandler(context);
                        JettyHttpServerProvider.setServer(server);
                    }
                } catch (Exception e) {
                    log.warn("L46279 : Could not stop jetty server ", e);
                }


                List<InetAddress> networkInterfaces = getNetworkInterfaces();
                // The license flags decide which public endpoints exist after this call. An
                // endpoint whose feature is gone is removed below and not published again.
                boolean f47 = licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7);
                boolean f50 = licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0);

                // Stops and drops every endpoint whose implementor is the 4.7 or 5.0 wrapper
                // class, matched by simple class name. Entries of other implementor classes stay
                // in the list.
                Iterator<Endpoint> it = endpoints.iterator();
                // going to unregister ws if necessary.
                while (it.hasNext()) {
                    Endpoint endpoint = it.next();

                    String implClassSimpleName = endpoint.getImplementor().getClass().getSimpleName();

                    if (implClassSimpleName.equals(PricerPublicAPIWsImpl_4_7.class.getSimpleName())
                            || implClassSimpleName.equals(PricerPublicAPIWsImpl_5_0.class.getSimpleName()))
                    {
                        log.info("L44862 : Unregistering web service: {}", implClassSimpleName);
                        endpoint.stop();
                        it.remove();
                    }
                }

                // New wrappers are built on each call around the current API fields, which hold
                // the RMI delegates if RMI registration has run.
                PricerPublicAPIWsImpl_4_7 pricerPublicAPI_4_7_ws = new PricerPublicAPIWsImpl_4_7(pricerPublicAPI_4_7);
                PricerPublicAPIWsImpl_5_0 pricerPublicAPI_5_0_ws = new PricerPublicAPIWsImpl_5_0(pricerPublicAPI_5_0, apiErrorHandler);

                // Computed after pruning, so the 4.7 and 5.0 wrapper classes are normally absent.
                // For example, on a restart where only 4.7 is licensed, the old 5.0 endpoint was
                // stopped above and only a 4.7 endpoint is created here.
                Set<Class<?>> registeredClasses = endpoints.stream().map(ep -> ep.getImplementor().getClass()).collect(Collectors.toSet());

                // The address is used only in the log line. Each endpoint is published through
                // WebContainer.buildNew with the shared server, a fixed context path and the
                // handler collection.
                for (InetAddress connIP : networkInterfaces) {
                    if (f47 || f50) {
                        log.info("L65305 : Init: Registring ws interface on networkinterface: " + connIP.getHostAddress());
                    }

                    if (f47 && !registeredClasses.contains(pricerPublicAPI_4_7_ws.getClass())) {
                        Endpoint e47 = Endpoint.create(pricerPublicAPI_4_7_ws);
                        e47.publish(WebContainer.buildNew(server, "/pricer_4_7", context));
                        endpoints.add(e47);
                    }

                    if (f50 && !registeredClasses.contains(pricerPublicAPI_5_0_ws.getClass())) {
                        Endpoint e50 = Endpoint.create(pricerPublicAPI_5_0_ws);
                        e50.publish(WebContainer.buildNew(server, "/pricer_5_0", context));
                        endpoints.add(e50);
                    }

                }

                // The lab RMI object is registered even in plain HTTP mode. A null result means
                // the lab interface declares no methods, and then no lab SOAP endpoint is
                // published.
                PricerLabAPI pla = registerLabRMIInterface();
                if (pla != null) {
                    PricerLabAPIWsImpl pricerLabAPI = new PricerLabAPIWsImpl(pla);
                    for (InetAddress inetg : networkInterfaces) {
                        log.info("L44859 : Init: Registring ws interface on networkinterface: " + inetg.getHostAddress());

                        // Published once per IPv4 address at a URL built from that address, the
                        // API_PORT_WEBSERVICES port and /pricer_lab. Two addresses therefore give
                        // two lab endpoints. These endpoints are not added to the endpoints list.
                        Endpoint.publish("http://" + inetg.getHostAddress() + ":" + systemParameter.getInt(SystemParameters.API_PORT_WEBSERVICES) + "/pricer_lab", pricerLabAPI);
                    }
                }
                try {
                    // Started only after all endpoints are published. A start failure is logged as
                    // a warning and not rethrown, so the boot goes on without the SOAP server.
                    server.start();
                } catch (Exception e) {
                    log.warn("L46280 : Could not start jetty server ", e);
                }
            } catch (SocketException e) {
                log.error("L65304 : Unable to fetch networkinterfaces for ws registration: " + e.getMessage(), e);
                // Only a failure to list network interfaces ends this method with an
                // InitializationException, and that exception carries the message but not the
                // original cause.
                throw new InitializationException("Unable to fetch networkinterfaces for ws registration: " + e.getMessage());
            }
        }
    }

    /**
     * Publishes a fresh 5.0 wrapper onto the web container's Jetty context for the HTTPS modes. It
     * is not tracked in endpoints, so registerWebServices never stops it.
     */
    private void addHttpsAPIConnector() {
        Endpoint endpoint = Endpoint.create(new PricerPublicAPIWsImpl_5_0(pricerPublicAPI_5_0, apiErrorHandler));
        endpoint.publish(webContainer.getJettyHttpContext());
    }

    /**
     * Registers the 4.7 public API in the RMI registry, installing the RMI socket
     * factory first if none is set.
     *
     * @throws InitializationException if RMI creation fails, no way to recover automatically
     */
    private void registerPublicRMIInterface_4_7() throws InitializationException {
        // RMISocketFactory holds one JVM-wide factory, and setting it twice throws, so it is
        // installed only while none is set. It is built from the central manager key store and the
        // API_PORT_NEW_RMI port. An IOException while setting it becomes an
        // InitializationException.
        int rmiPort = systemParameter.getInt(SystemParameters.API_PORT_NEW_RMI);
        if (RMISocketFactory.getSocketFactory() == null) {
            PricerRmiSocketFactory factory = new PricerRmiSocketFactory(cryptographyService.getCentralManagerKeyStore(), new int[]{rmiPort});
            try {
                RMISocketFactory.setSocketFactory(factory);
            } catch (IOException e) {
                throw new InitializationException("Failed to set socket factory.", e);
            }
        }
        try {

            // The field is wrapped whether or not the feature is licensed. Each call adds another
            // delegate layer around the previous value, so after a license change the 4.7 field
            // holds a delegate wrapped around the earlier delegate.
            pricerPublicAPI_4_7 = new PricerAPI_4_7_Delegate(pricerPublicAPI_4_7);
            if (licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7)) {
                log.info("L52796 : Init: Registering 4.7 API.");
                // This may be the first registration to run, so it creates the shared registry if
                // none exists yet.
                if (publicRegistry == null) {
                    publicRegistry = LocateRegistry.createRegistry(systemParameter.getInt(SystemParameters.API_PORT_PUBLIC_API_4_7));
                }
                List<String> boundServices = Arrays.asList(publicRegistry.list());
                // If "pricer_4_7" is already bound, nothing is rebound. Otherwise the same object
                // is bound under both "pricer" and "pricer_4_7"; unbindRmi removes both names
                // together when the feature is lost.
                if (!boundServices.contains("pricer_4_7")) {
                    publicRegistry.rebind("pricer", pricerPublicAPI_4_7);
                    publicRegistry.rebind("pricer_4_7", pricerPublicAPI_4_7);
                }
            }

        } catch (RemoteException e) {
            log.error("E52110 : RMI Registration failed, Exception in creating RMI server for the public api: {}", e.getMessage(), e);
            log.error("E52111 : Exiting system.");
            // A registry or binding failure aborts the boot; the two error lines are logged before
            // the exception is thrown.
            throw new InitializationException("RMI Registration failed", e);
        }
    }

    /**
     * Works like the 4.7 registration, minus the socket factory setup. The object bound under
     * "pricer_5_0" is a connector that wraps the 5.0 API and is given the registry. The registry,
     * if created here, uses the API_PORT_PUBLIC_API_4_7 port, like the other two registration
     * methods.
     */
    private void registerPublicRMIInterface_5_0() throws InitializationException {
        try {
            pricerPublicAPI_5_0 = new PricerAPI_5_0_Delegate(pricerPublicAPI_5_0);
            if (licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0)) {
                log.info("L52797 : Init: Registering 5.0 connection API.");
                if (publicRegistry == null) {
                    publicRegistry = LocateRegistry.createRegistry(systemParameter.getInt(SystemParameters.API_PORT_PUBLIC_API_4_7));
                }
                List<String> boundServices = Arrays.asList(publicRegistry.list());
                if (!boundServices.contains("pricer_5_0")) {
                    PricerPublicApiConnectorImpl_5_0 pricerConnector_5_0 = new PricerPublicApiConnectorImpl_5_0(pricerPublicAPI_5_0, publicRegistry);
                    publicRegistry.rebind("pricer_5_0", pricerConnector_5_0);
                }
            }
        } catch (RemoteException e) {
            log.error("L52740 : RMI Registration failed, Exception in creating RMI server for the public api: " + e.getMessage(), e);
            log.error("L52741 : Exiting system.");
            throw new InitializationException("RMI Registration failed", e);
        }
    }

    /**
     * Registers the lab API only when its interface declares at least one method; otherwise it
     * returns null and nothing is bound. Each call creates a new implementation and rebinds
     * "pricer_lab", replacing any earlier binding. unbindRmi never removes that name.
     */
    private PricerLabAPI registerLabRMIInterface() throws InitializationException {
        PricerLabAPIRmiImpl ret = null;
        try {
            int labapis = PricerLabAPI.class.getDeclaredMethods().length;
            if (labapis > 0) {
                log.info("L44856 : Init: Registering lab connection API.");
                if (publicRegistry == null) {
                    publicRegistry = LocateRegistry.createRegistry(systemParameter.getInt(SystemParameters.API_PORT_PUBLIC_API_4_7));
                }
                ret = new PricerLabAPIRmiImpl(commonServices);
                publicRegistry.rebind("pricer_lab", ret);
            }

        } catch (RemoteException e) {
            log.error("L44857 : RMI Registration failed, Exception in creating RMI server for the public api: " + e.getMessage(), e);
            log.error("L44858 : Exiting system.");
            throw new InitializationException("RMI Registration failed", e);
        }
        return ret;
    }

    /**
     * Reads the current license flags and unbinds "pricer" and "pricer_4_7" when 4.7 is no longer
     * licensed, and "pricer_5_0" when 5.0 is no longer licensed. If the registry was never
     * created, nothing happens. A NotBoundException for one name is logged and the loop moves on,
     * while a RemoteException propagates to the listener in registerPublicInterfaces.
     */
    private void unbindRmi() throws RemoteException {
        boolean f47 = licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7);
        boolean f50 = licenseService.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0);

        if (publicRegistry != null) {
            List<String> boundServices = Arrays.asList(publicRegistry.list());
            for (String regName : boundServices) {

                try {
                    if ((!f47 && regName.equals("pricer"))
                            || (!f47 && regName.equals("pricer_4_7"))
                            || (!f50 && regName.equals("pricer_5_0"))) {
                        publicRegistry.unbind(regName);
                        log.info("L44863 : Unregistering RMI: {}", regName);
                    }
                } catch (NotBoundException e) {
                    log.error("L44861 : Could not unbind RMI", e);
                }

            }
        }
    }

    /**
     * Invoke the initiation functions on all service level instances. All
     * initiation that are needed to be performed before object reference can be
     * exposed to the world is done here
     *
     * @throws InitializationException if initialization failed.
     */
    private void initializeSubsystems() throws InitializationException {

        /////////////////////////////////////////////////
        // PRC
        ////////////////////////////////////////////////
        prcService.init();
        // PRC, device capabilities, item and ESL configuration run first in this order, the same
        // order used by bootStrapServerPrc.
        log.debug("L46341 : Init: Prc service initialized.");

        /////////////////////////////////////////////////
        // Device capabilities and images
        ////////////////////////////////////////////////
        deviceCapabilityReader.initialize();
        log.info("L44700 : Init: Device capabilities read.");
        // The image cache directories are set up right after the device capabilities are read.
        imageUtils.initCacheDirectories();
        log.info("L44699 : Init: Image utils initialized.");

        /////////////////////////////////////////////////
        // Item
        ////////////////////////////////////////////////
        itemProxy.initialize();
        log.info("I36060 : Init: Item service started.");

        /////////////////////////////////////////////////
        // Esl config
        ////////////////////////////////////////////////
        eslConfigurationService.initialize();
        log.debug("L44701 : Init: ESL Configuration initialized.");

        /////////////////////////////////////////////////
        // Preload key codes
        ////////////////////////////////////////////////
        preloadKeyCodes.initialize();
        log.debug("L44702 : Init PreloadKeyCodes initialized.");

        /////////////////////////////////////////////////
        // Roam
        ////////////////////////////////////////////////
        RoamingConfigInfo.getInstance().load();
        log.info("L44430 : Init: Roam properties read.");

        /////////////////////////////////////////////////
        // Infrastructure
        ////////////////////////////////////////////////
        infraService.init();
        log.info("I36062 : Init:    Infra service started.");

        // The reader is constructed and the reference is not kept; the log line right after
        // reports it as started.
        new EthernetDatagramReaderThread();
        log.info("I50075 : Init:    Infra log reader service started.");

        /////////////////////////////////////////////////
        // Boot all basestations
        ////////////////////////////////////////////////
        infraService.bootAll();
        // The boot is requested for all basestations before the post-install configuration is
        // applied and before the boot permits are released below.
        log.info("L45139 : Init: Booting all basestations");

        /////////////////////////////////////////////////
        // Post installation
        ////////////////////////////////////////////////
        postInstallConfigService.applyPostInstallConfig();
        log.debug("L70245 : Post installation config applied.");

        // Permits are released only after infrastructure init, the basestation boot request and
        // the post-install configuration have all returned.
        basestationProxy.releaseBootPermits();
        log.info("I36065 : Init:    BasestationProxy service started.");
        log.info("L44445 : Init: Complete infra layer started.");

        // The license adjustment runs once the whole infrastructure layer is up.
        infraLicenseService.init();
        log.info("L44444 : Init: Infra adjusted according to license.");

        /////////////////////////////////////////////////
        // Job
        ////////////////////////////////////////////////
        jobScheduler.initialize();
        log.info("I70144 : Init: Job service started.");

        /////////////////////////////////////////////////
        // System parameters
        ////////////////////////////////////////////////
        registerSystemParameterValidators();
        // Parameter validators are registered only at this point, after every earlier
        // initialization step.
        log.info("L44429 : Init: System parameter validators registeredd.");

        /////////////////////////////////////////////////
        // Print installation info in server log
        ////////////////////////////////////////////////
        log.info("L45817 : " + printVersionAndBuildNumber());
        log.info("I36391 : " + printInstallationInfo());

        /////////////////////////////////////////////////
        // Print PRC info in server log
        ////////////////////////////////////////////////
        log.info("I36392 : " + printPRCHistory());

        /////////////////////////////////////////////////
        // Discovery 
        ////////////////////////////////////////////////
        if (systemParameter.getBoolean(SystemParameters.SERVER_DISCOVERY)) {
            // Discovery starts only when the SERVER_DISCOVERY parameter is true.
            discovery.start();
        }

        /////////////////////////////////////////////////
        // Poster ESL service 
        ////////////////////////////////////////////////
        posterService.start();
        log.info("I37116 : Init: Poster service started.");

        /////////////////////////////////////////////////
        // TextAdapter 
        ////////////////////////////////////////////////
        textAdaptorSubsystem.initialize();
        log.info("L44709 : Init: Text adapter initialized.");

        /////////////////////////////////////////////////
        // Transmission request service
        ////////////////////////////////////////////////
        transmissionRequestServiceInternal.initializeStatusCounters();
        log.debug("L45041 : Init: Transmission Request Service initialized.");

        /////////////////////////////////////////////////
        // Item service
        ////////////////////////////////////////////////
        itemService.init();
        log.debug("L45055 : Init: Item Service initialized.");

        /////////////////////////////////////////////////
        // Backoffice service
        ////////////////////////////////////////////////
        backOfficeService.init();
        log.info("L45056 : Init: BackOffice Service initialized.");

        /////////////////////////////////////////////////
        // Pricer label timeline service
        ////////////////////////////////////////////////
        pricerLabelTimelineService.init();
        log.info("L46179 : Init: Pricer Label Timeline Service initialized.");


        /////////////////////////////////////////////////
        // Transmission time counter service
        ////////////////////////////////////////////////
        transmissionTimeCounterService.initializeCache();
        log.info("L46180 : Init: Transmission Time Counter Service initialized.");

        // The report subsystem is the last step, after the transmission time counter cache is
        // ready.
        reportService.init();
        log.info("L46325 : Init: Report subsystem initialized.");

    }

    /**
     * Timed update service, BackOffice service, PFI service, textAdapter and
     * Dropfolders are started.
     */
    private void startServices() throws InitializationException {
        // Start timed item updates
        itemProxy.initializeFutureUpdates();
        log.info("L44425 : Init:    TimedUpdates service started.");

        backOfficeService.startProcessingThreads();
        log.info("L44426 : Init:    BackOffice service started.");
        pfiService.startThreads();
        log.info("L44427 : Init:    PFI service started.");
        textAdaptorSubsystem.startThreads();
        log.info("L44428 : Init:    TextAdapter service started.");
        // The drop folder service is started last, after the item, back office, PFI and text
        // adaptor workers.
        dfs.start();
        log.info("L44443 : Init:    Dropfolder service started.");
        log.info("L44441 : Init: Complete Backoffice subsystem started.");
    }

    /**
     * Restarts ESL requests and prepares the ESL subsystem.
     */
    private void handleLabels() throws InitializationException {
        // Restart ESL requests that were initiated before the system was taken down
        pricerLabelService.setTransmissionPriority(TransmissionPriority.UpdateBatch);
        // Raising the priority of stored requests to UpdateBatch is what restarts the requests
        // still pending from before shutdown.
        log.info("L44438 : Init:    Restarted initiated ESL requests.");

        // Re-register roaming ESLs
        pricerLabelService.refresh();
        log.info("L44439 : Init:    Reregistered roaming ESLs.");

        // The store UUID is verified after the label refresh and before the access codes are
        // updated.
        uuidService.initialize();
        log.info("L46581 : Init:    Store UUID verified");

        // Start service for updating access code parameterset
        ess.updateEslAccessCodes(true);
        log.info("L44440 : Init:    Access code service  started.");

        // Update all ESLs marked as dirty
        int forcedUpdateDirtyLabels = pricerLabelService.forcedUpdateDirtyLabels();
        // The count returned by the forced update is logged; zero means no label was marked dirty.
        log.info("L45454 : Init:    {} dirty label(s) force updated", forcedUpdateDirtyLabels);

        log.info("L44442 : Init: Complete ESL subsystem started.");
    }

    private void registerSystemParameterValidators() {
        // Only one parameter, SHOW_VIEW_SMARTTAG_ENABLE, gets a validator, a
        // KeyCodeSystemParameterValidator.
        systemParameter.addSystemParameterValidator(SystemParameters.SHOW_VIEW_SMARTTAG_ENABLE, new KeyCodeSystemParameterValidator());
    }

    /**
     * Builds one log line with a bracketed group per history row. Each group shows creation date,
     * customer, version, build number, supported products and execution date. A key missing from a
     * row appends the text null, and an empty history gives just "PRC history: ".
     */
    private String printPRCHistory() {
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> prcHistory = prcHistoryGenerator.getPRCHistory();
        sb.append("PRC history: ");
        for (Map<String, String> prc : prcHistory) {
            sb.append("[CREATION DATE: ").append(prc.get("PRC_CREATION_DATE"));
            sb.append(", CUSTOMER: ").append(prc.get("CUSTOMER"));
            sb.append(", VERSION: ").append(prc.get("VERSION"));
            sb.append(", BUILD_NUMBER: ").append(prc.get("BUILD_NUMBER"));
            sb.append(", SUPPORTED_PRODUCTS: ").append(prc.get("SUPPORTED_PRODUCTS"));
            sb.append(", PRC_EXECUTION_DATE: ").append(prc.get("PRC_EXECUTION_DATE"));
            sb.append("]");
        }

        return sb.toString();
    }

    private String printInstallationInfo() {
        // Joins the version entries with ", " using each Map.Entry's toString, so entries a=1 and
        // b=2 give "a=1, b=2".
        return versionUtil.getVersionInfo().getAllVersions().entrySet().stream().map(Object::toString).collect(Collectors.joining(", "));
    }

    private String printVersionAndBuildNumber() {
        // Same formatting as printInstallationInfo, applied to the version-and-build-number map.
        return versionUtil.getVersionAndBuildNumber().getAllVersions().entrySet().stream()
                .map(Object::toString)
                .collect(Collectors.joining(", "));
    }

    // Boots only the services needed by the PRC server.
    public void bootStrapServerPrc() throws InitializationException {
        /////////////////////////////////////////////////
        // PRC
        ////////////////////////////////////////////////
        prcService.init();
        // The PRC boot runs the same first four steps as initializeSubsystems, without image cache
        // setup. It registers no jobs, starts no threads and exposes no RMI or SOAP interfaces.
        log.debug("L46198 : Init: Prc service initialized.");

        /////////////////////////////////////////////////
        // Device capabilities
        ////////////////////////////////////////////////
        deviceCapabilityReader.initialize();
        log.info("L44706 : Init PRC: Device capabilities read.");

        /////////////////////////////////////////////////
        // Item
        ////////////////////////////////////////////////
        // Start item service
        itemProxy.initialize();
        log.info("L44707 : Init PRC: Item service started.");

        /////////////////////////////////////////////////
        // Esl config
        ////////////////////////////////////////////////
        eslConfigurationService.initialize();
        log.debug("L44708 : Init: ESL Configuration initialized.");

    }

    /**
     * @param systemParameter the system parameter service
     */
    void setSystemParameter(SystemParameterInternal systemParameter) {
        // Replaces the injected system parameter service. Every port, HTTPS mode and address read
        // in this class goes through this field.
        this.systemParameter = systemParameter;
    }

    /**
     * @param licenseService the license service
     */
    void setLicenseService(LicenseServiceInternal licenseService) {
        // Replaces the injected license service, which decides which RMI names and SOAP endpoints
        // exist and receives the change listener.
        this.licenseService = licenseService;
    }

    /**
     * @param pricerPublicAPI_4_7 the api-4_7 service
     */
    void setPricerPublicAPI_4_7(PricerPublicAPI_4_7 pricerPublicAPI_4_7) {
        // bootStrapServer overwrites this field in instantiatePublicAPIs, so a value set here
        // lasts only if that method is not called afterwards.
        this.pricerPublicAPI_4_7 = pricerPublicAPI_4_7;
    }
}
