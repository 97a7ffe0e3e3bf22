/*
 * Builds and runs an embedded Jetty server hosting five web application contexts behind a request
 * log and a security handler, with HTTP and HTTPS connectors chosen by the HTTPS_MODE system
 * parameter. run assembles the handler tree and deploys each app through getWebAppContext, which
 * finds a war or a source folder, registers source folders with WebContainerReloader and binds the
 * PublicServices bean into the app's JNDI scope. It then adds connectors for the selected mode
 * plus an optional client-authenticated connector for central manager traffic, whose key material
 * comes from CryptographyService. The HTTP SPI context made by buildNew is kept in a field for
 * getJettyHttpContext, and run blocks in join until the server stops.
 */
package se.tortevio.webcontainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.spi.DelegatingThreadPool;
import org.eclipse.jetty.http.spi.HttpSpiContextHandler;
import org.eclipse.jetty.http.spi.JettyHttpContext;
import org.eclipse.jetty.http.spi.JettyHttpServer;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.ssl.CryptographyService;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("WebContainer")
@DependsOn("PublicServices")
public class WebContainer implements Runnable {

    private static final Logger log = LogManager.getLogger(WebContainer.class);


    @Autowired
    private CryptographyService cryptographyService;

    /**
     * Compared with HTTPS_MODE in run; any value other than these two constants gives a plain HTTP
     * connector only.
     */
    private static final String https_only = "HTTPS_ONLY";

    private static final String http_and_https = "HTTP_AND_HTTPS";

    @Autowired
    private WebContainerReloader webContainerReloader;
    /**
     * Assigned by run through buildNew, so it stays null until run reaches that step.
     */
    private JettyHttpContext jettyHttpContext;

    /**
     * Creates Jetty server instance
     * Configures connectors and deploys the web applications
     */
    @Override
    public void run() {
        try {

            QueuedThreadPool qtp = new QueuedThreadPool();
            qtp.setName("Jetty");

            final SystemParameterInternal systemParameters = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);

            // The named pool supplies Jetty's worker threads through the delegating wrapper.
            Server server = new Server(new DelegatingThreadPool(qtp));

            ConstraintSecurityHandler expressTrackSecurityHandler = new ConstraintSecurityHandler();

            int portHttps = systemParameters.getInt(SystemParameters.WEB_APPLICATION_HTTPS_PORT);

            HandlerCollection handlers = new HandlerCollection();
            ContextHandlerCollection contexts = new ContextHandlerCollection();

            // Contexts come first and DefaultHandler answers what no context handled; the request
            // log handler is appended after both.
            handlers.setHandlers(new Handler[] { contexts, new DefaultHandler() });

            String logsPath = R3ServerFileUtil.R3Folder.LOGS.getAbsolutePath();

            // Set before any web app is deployed, so anything reading this property during app
            // startup sees the logs folder.
            System.setProperty("web.logs.dir", logsPath);

            NCSARequestLog requestLog = new NCSARequestLog();
            // The yyyy_mm_dd token in the file name is replaced by the date in the pattern on the
            // next line, giving one file per day; files older than 30 days are removed, and
            // timestamps are written in GMT in extended NCSA format.
            requestLog.setFilename(logsPath + "/yyyy_mm_dd.request.log");
            requestLog.setFilenameDateFormat("yyyy_MM_dd");
            requestLog.setRetainDays(30);
            requestLog.setAppend(true);
            requestLog.setExtended(true);
            requestLog.setLogCookies(false);
            requestLog.setLogTimeZone("GMT");
            RequestLogHandler requestLogHandler = new RequestLogHandler();
            requestLogHandler.setRequestLog(requestLog);
            handlers.addHandler(requestLogHandler);

            // AnnotationConfiguration before JettyWebXmlConfiguration enables annotation scanning,
            // and the plus Env/Plus configurations after FragmentConfiguration enable the JNDI
            // environment in which publishPublicServices binds its bean.
            Configuration.ClassList classlist = org.eclipse.jetty.webapp.Configuration.ClassList.setServerDefault(server);

            classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                    "org.eclipse.jetty.annotations.AnnotationConfiguration");
            classlist.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                    "org.eclipse.jetty.plus.webapp.PlusConfiguration");

            // The first argument names the war file and context path, the second the fallback
            // source module; for example "pda" uses WAR_FILES/pda.war or ../pda/src/main/webapp,
            // then ../pricer-pda/src/main/webapp.
            final WebAppContext webInstoreApp = getWebAppContext("WebInstoreUI", "esl-webinstoreui");
            final WebAppContext apiProxyApp = getWebAppContext("esl-api-proxy", "esl-api-proxy");
            final WebAppContext confClientApp = getWebAppContext("eslconfclient", "esl-confclient-jws");
            final WebAppContext pdaApp = getWebAppContext("pda", "pricer-pda");
            final WebAppContext simplePdaApp = getWebAppContext("pda", "pricer-pda");

            // If any of the web apps does not load correctly, do not continue
            if (webInstoreApp == null || pdaApp == null || simplePdaApp == null || confClientApp == null || apiProxyApp == null) {
                return;
            }

            // The second pda context serves the same application under /simple, while pdaApp keeps
            // /pda.
            simplePdaApp.setContextPath("/simple");
            // This handler will match ALL requested URLs
            apiProxyApp.setContextPath("/");
            // ContextHandlerCollection chooses the longest matching context path, so the "/" proxy
            // only receives requests that no other context path matches.
            contexts.setHandlers(new Handler[] { apiProxyApp, webInstoreApp, confClientApp, pdaApp, simplePdaApp });

            // HTTPS_ONLY adds the HTTPS connector, then a redirecting HTTP connector and the
            // confidential constraint; if either step throws, a plain HTTP connector is added
            // instead.
            if (systemParameters.getString(SystemParameters.HTTPS_MODE).equals(https_only)) {
                try {
                    // If this throws, forceHttps is skipped, so the fallback HTTP connector serves
                    // without a redirect constraint.
                    this.addHttpsConnector(server, portHttps);
                    this.forceHttps(server, expressTrackSecurityHandler);
                } catch (Exception e) {
                    log.error("L46274 : Could not create https connector creating http connector instead.", e);
                    server.addConnector(this.getHttpConnector(server));
                }
            } else if (systemParameters.getString(SystemParameters.HTTPS_MODE).equals(http_and_https)) {
                try {
                    this.addHttpsConnector(server, portHttps);
                } catch (Exception e) {
                    serverAlert();
                    log.error("L46275 : Could not create https connector", e);
                }
                server.addConnector(this.getHttpConnector(server));
            } else {
                server.addConnector(this.getHttpConnector(server));
            }
            // Exceptions from this call are not caught here and reach the outer catch, ending the
            // process; a null return means no central manager key material exists.
            ServerConnector centralizationHttpsConnector = this.getCentralizationHttpsConnector(server);
            if (centralizationHttpsConnector != null) {
                server.addConnector(centralizationHttpsConnector);
            }

            // The security handler wraps the whole collection, so the constraint covers contexts,
            // the default handler and the request log.
            expressTrackSecurityHandler.setHandler(handlers);
            server.setStopAtShutdown(true);

            jettyHttpContext = buildNew(server, "/pricer_5_0", contexts);

            server.setHandler(expressTrackSecurityHandler);

            // start opens every connector; join blocks this thread until the server stops.
            server.start();
            server.join();

        } catch (Exception e) {
            // Any exception escaping setup, including server.start failures, terminates the JVM
            // with status 1.
            log.error("L44804 : Exiting application due to unrecoverable error.", e);
            System.exit(1);
        }

    }

    /**
     * Raises a WARNING Certificate alert with a message key; run calls it only when HTTPS setup
     * fails in HTTP_AND_HTTPS mode.
     */
    private void serverAlert() {
        final ServerAlertServiceInternal serverAlertService = PricerApplicationContextHolder
                .getBean(ServerAlertServiceInternal.class);
        serverAlertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.Certificate, true, "alert.message.fail.https"));
    }

    /*
        Creates an HTTP SPI context on the given path and starts its Jetty context handler,
        which is only reachable through reflection.
     */
    public static JettyHttpContext buildNew(Server server, String path,
            ContextHandlerCollection contexts) {
        // This replaces the server's handler, so callers must set their final handler afterwards,
        // as run does.
        server.setHandler(contexts);
        HttpSpiContextHandler grabbedContext = null;
        JettyHttpContext jettyHttpContext = (JettyHttpContext) new JettyHttpServer(server, true).createContext(path);
        try {
            // If the reflective lookup or the start fails, only a stack trace is printed and the
            // context is returned unstarted.
            Method declaredMethod = JettyHttpContext.class.getDeclaredMethod("getJettyContextHandler");
            declaredMethod.setAccessible(true);
            grabbedContext = (HttpSpiContextHandler) declaredMethod.invoke(jettyHttpContext);
            grabbedContext.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jettyHttpContext;
    }

    /**
     * Forces HTTPS connection for all URLs
     * @param server Jetty server instance
     * @param securityHandler Jetty security handler instance
     */
    private void forceHttps(Server server, ConstraintSecurityHandler securityHandler) {
        // The plain HTTP connector names the HTTPS port and scheme, which Jetty uses as the
        // redirect target for requests failing the confidential constraint.
        this.addRedirectingHttpConnector(server);

        Constraint constraint = new Constraint();
        constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

        ConstraintMapping cm = new ConstraintMapping();
        cm.setPathSpec("/*");
        cm.setConstraint(constraint);
        securityHandler.setConstraintMappings(Collections.singletonList(cm));
    }

    /**
     * Adds HTTPS connector
     * @param server Jetty server instance
     * @param portHttps HTTPS port
     * @throws Exception if no key pair or certificate is available, or the connector cannot be set up
     */
    private void addHttpsConnector(Server server, int portHttps) throws Exception {
        // The check below runs before any keystore work, so missing material throws and leaves the
        // server without an HTTPS connector.
        X509Certificate certificate = (X509Certificate) cryptographyService.getWebInstoreCertificate();
        KeyPair keyPair = cryptographyService.getWebInstoreKeyPair();

        if (keyPair == null || certificate == null) {
            throw new Exception("no keypair or signed certificate found");
        }

        Optional<Certificate[]> certificateChain = cryptographyService.getWebInstoreCertificateChain();

        List<Certificate> certificates = new ArrayList<>();
        // map is used only for its side effect: a present chain appends its certificates, an empty
        // Optional leaves the list empty.
        certificateChain.map(certificates1 -> certificates.addAll(Arrays.asList(certificates1)));
        // The leaf goes first as a key entry chain requires; for example a chain [intermediate,
        // root] becomes [leaf, intermediate, root].
        certificates.add(0, certificate);

        // 130 random bits written in base 32 give at most 26 characters; a new password is made on
        // each call and protects both store and key.
        String password = new BigInteger(130, new SecureRandom()).toString(32);
        // load with a null stream initializes an empty in-memory JKS store.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, password.toCharArray());

        Certificate[] certificateArray = certificates.toArray(new Certificate[certificates.size()]);
        ks.setEntry("myRSAkey", new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), certificateArray),
                new KeyStore.PasswordProtection(password.toCharArray()));

        // The store is also written to a temp file deleted at JVM exit, while Jetty is given the
        // in-memory KeyStore object.
        File file = File.createTempFile("MyKeys", "jks");
        file.deleteOnExit();
        String keyFilePath = file.getAbsolutePath();
        FileOutputStream ksfos = null;
        try {
            ksfos = new FileOutputStream(keyFilePath);
            ks.store(ksfos, password.toCharArray());
        } finally {
            if (ksfos != null) {
                ksfos.close();
            }
        }

        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStore(ks);
        // Store and key manager passwords match because the entry was protected with the same
        // password.
        sslContextFactory.setKeyStorePassword(password);
        sslContextFactory.setKeyStoreType(ks.getType());
        sslContextFactory.setKeyManagerPassword(password);
        sslContextFactory.setProtocol("TLS");

        HttpConfiguration https_config = new HttpConfiguration();
        // SecureRequestCustomizer marks requests on this connector as secure and attaches TLS
        // session details.
        https_config.addCustomizer(new SecureRequestCustomizer());
        SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString());
        // TLS is decoded first and hands the stream to the HTTP/1.1 factory named in the
        // SslConnectionFactory constructor.
        ServerConnector connector = new ServerConnector(server, new ConnectionFactory[] { tls, new HttpConnectionFactory(https_config) });
        connector.setPort(portHttps);
        // 40000 ms idle timeout, the same value every connector in this class uses.
        connector.setIdleTimeout(40000L);
        server.addConnector(connector);
    }

    /**
     * Creates the HTTPS connector for central manager communication, requiring client authentication
     * @param server Jetty server instance
     * @return the connector, or null if no central manager certificate or private key is available
     * @throws InitializationException
     */
    private ServerConnector getCentralizationHttpsConnector(Server server) throws InitializationException {

        try {

            Certificate esCertificate = cryptographyService.getCentralManagerCommunicationCertificate();
            // get the private key for the signed certificate
            Key esPrivateKeyGenerated = cryptographyService.getCentralManagerCommunicationPrivateKey();

            // Missing certificate or key is not an error: null tells run to skip this connector.
            if (esPrivateKeyGenerated == null || esCertificate == null) {
                return null;
            }

            File file = File.createTempFile("keystore", "jks");
            file.deleteOnExit();
            String keystoreLocation = file.getAbsolutePath();

            // One random password protects both the keystore and the truststore written below.
            String keystorePassword = new BigInteger(130, new SecureRandom()).toString(32);

            // store the private key in a new keystore that is acceptable to jetty
            KeyStore keyStore = createKeyStore(esCertificate, esPrivateKeyGenerated, keystoreLocation, keystorePassword);

            file = File.createTempFile("truststore", "jks");
            file.deleteOnExit();

            String truststoreLocation = file.getAbsolutePath();
            // The truststore holds only the CA certificate, so with setNeedClientAuth(true) only
            // clients presenting a certificate chaining to that CA complete the handshake.
            KeyStore trustStore = createTrustStore(cryptographyService.getCaCertificate(), truststoreLocation,
                    keystorePassword);

            SslContextFactory sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setTrustStore(trustStore);
            sslContextFactory.setTrustStorePassword(keystorePassword);

            sslContextFactory.setKeyStore(keyStore);
            sslContextFactory.setKeyStorePassword(keystorePassword);
            sslContextFactory.setKeyStoreType(keyStore.getType());
            // Selects the "eskey" entry that createKeyStore stores the private key under.
            sslContextFactory.setCertAlias("eskey");

            sslContextFactory.setNeedClientAuth(true);
            sslContextFactory.setProtocol("TLS");

            SslConnectionFactory tls11 = new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString());
            HttpConfiguration https_config1_1 = new HttpConfiguration();
            https_config1_1.addCustomizer(new SecureRequestCustomizer());

            ServerConnector con = new ServerConnector(server, new ConnectionFactory[] { tls11, new HttpConnectionFactory(https_config1_1) });

            SystemParameterInternal systemParameter = PricerApplicationContextHolder
                    .getBean(SystemParameterInternal.class);
            // Listens on API_PORT_HTTPS, separate from the web application HTTPS port.
            int portHttps = systemParameter.getInt(SystemParameters.API_PORT_HTTPS);

            con.setPort(portHttps);
            con.setIdleTimeout(40000L);
            log.info("L45728 : Listening for https traffic using client authentication certificate on port: {}", portHttps);
            return con;

        } catch (Exception e) {
            // Every failure is wrapped, so run ends in its outer catch and exits.
            throw new InitializationException("Error creating https connector.", e);
        }
    }

    /**
     * Port settings are read through the application context holder on each call, not taken from
     * run's local variable.
     */
    private void addRedirectingHttpConnector(Server server) {
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        httpConfiguration.setSecurePort(
                PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.WEB_APPLICATION_HTTPS_PORT));
        httpConfiguration.setSecureScheme("https");

        ServerConnector httpServerConnector = new ServerConnector(server, new ConnectionFactory[] { new HttpConnectionFactory(httpConfiguration) });
        httpServerConnector
                .setPort(PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.WEB_APPLICATION_PORT));
        httpServerConnector.setIdleTimeout(40000L);

        server.addConnector(httpServerConnector);
    }

    private ServerConnector getHttpConnector(Server server) {
        // A ServerConnector built from only the server speaks plain HTTP/1.1.
        ServerConnector con = new ServerConnector(server);
        con.setPort(PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.WEB_APPLICATION_PORT));
        con.setIdleTimeout(40000L);
        return con;
    }

    private KeyStore createTrustStore(Certificate caCertificate, String keystore, String keystorePassword)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {

        // Default keystore type with a single trusted-certificate entry; the file write is a side
        // effect, and callers use the returned object.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, keystorePassword.toCharArray());
        ks.setCertificateEntry("eskey", caCertificate);

        try (FileOutputStream keystoreOS = new FileOutputStream(keystore)) {
            ks.store(keystoreOS, keystorePassword.toCharArray());
        }

        return ks;
    }

    private KeyStore createKeyStore(Certificate certificate, Key esPrivateKeyGenerated, String keystore,
                                    String keystorePassword) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException {

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, keystorePassword.toCharArray());
        ks.setCertificateEntry("eskey", certificate);

        // setKeyEntry on the same alias overwrites the certificate entry above, leaving one
        // private key entry whose chain is just that certificate.
        ks.setKeyEntry("eskey", esPrivateKeyGenerated, keystorePassword.toCharArray(),
                new Certificate[] { certificate });

        try (FileOutputStream keystoreOS = new FileOutputStream(keystore)) {
            ks.store(keystoreOS, keystorePassword.toCharArray());
        }

        return ks;
    }

    private WebAppContext getWebAppContext(String name, String defaultLocation) throws IOException, NamingException, InitializationException {

        // A deployed war in the WAR_FILES folder takes precedence over the source folders below.
        File downloadedWar = new File(R3ServerFileUtil.R3Folder.WAR_FILES.getFolder(), name + ".war");
        WebAppContext result = new WebAppContext();
        result.setContextPath("/" + name);

        // Container jars matching servlet-api, JSTL or taglibs are scanned for TLDs and
        // annotations.
        result.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/[^/]*taglibs.*\\.jar$");

        // Without a deployed war, fall back to the source folder and reload on class changes
        if (!downloadedWar.exists()) {
            downloadedWar = new File("../" + name + "/src/main/webapp/");

            if (!downloadedWar.exists()) {
                // The default module folder is used without checking whether it exists; only
                // source folders reach the reloader, never deployed wars.
                downloadedWar = new File("../" + defaultLocation + "/src/main/webapp/");
            }
            webContainerReloader.watchWebApp(downloadedWar.toPath(), result);
        }

        result.setWar(downloadedWar.getAbsolutePath());
        // Parent-first loading: classes present on both the server classpath and in the app
        // resolve to the server's copy.
        result.setParentLoaderPriority(true);
        // Only WEB-INF jars matching these Spring, Struts and JSTL patterns, plus the classes
        // folder, are scanned.
        result.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern",
                ".*/spring-security[^/]*\\.jar$|.*/spring-web[^/]*\\.jar$|.*/struts[^/]*\\.jar$|.*/jstl.*\\.jar|.*/classes/.*");

        // Publish public services to JNDI
        publishPublicServices(result);

        return result;
    }

    private void publishPublicServices(WebAppContext webAppContext) throws InitializationException, NamingException {
        ApplicationContext applicationContext = PricerApplicationContextHolder.getContext();

        String[] beanNames = applicationContext.getBeanNamesForType(PublicServices.class);

        // Exactly one PublicServices bean must exist; zero or several abort deployment with
        // InitializationException.
        if (beanNames.length != 1) {
            throw new InitializationException("Error publishing PublicServices");
        }

        String beanName = beanNames[0];

        Object bean = applicationContext.getBean(beanName);

        log.debug("L44989 : Publishing bean: {}", beanName);

        // Binds the bean under its name in the web app's JNDI scope
        new Resource(webAppContext, beanName, bean);
    }

    /**
     * Returns null until run has reached buildNew.
     */
    public JettyHttpContext getJettyHttpContext() {
        return jettyHttpContext;
    }
}
