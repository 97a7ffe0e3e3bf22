/*
 * Manages the store's link to a Central Manager configured through environment variables. connect
 * builds a Retrofit client and starts a background loop; the client uses plain HTTP until a
 * communication certificate exists and mutual TLS after that. On each ping interval the loop
 * either registers the store or connects and pings. Registration fetches the CA certificate, sends
 * a CSR, stores the issued certificate and restarts the service. Each successful connect publishes
 * an event. The connected flag is written by the loop thread and read by callers on other threads.
 */
package se.tortevio.esl.central_manager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.centralmanager.api.internal.central.v1.model.StoreRegistrationRequest;
import se.tortevio.centralmanager.api.internal.central.v1.model.StoreRegistrationResponse;
import se.tortevio.centralmanager.api.internal.central.v1.retrofit.CmCertificateRetrofit;
import se.tortevio.centralmanager.api.internal.central.v1.retrofit.CmStoreRetrofit;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServiceWrapperService;
import se.tortevio.esl.ssl.CryptographyService;

@Service
public class CentralManagerServiceImpl implements CentralManagerService {

    private static final Logger log = LogManager.getLogger(CentralManagerServiceImpl.class);
    private final SystemParameterInternal systemParameter;
    private final ApplicationEventPublisher eventPublisher;
    private final CryptographyService cryptographyService;
    private final ServiceWrapperService serviceWrapperService;

    /**
     * The background loop thread. It stays null when running stand-alone or before connect is
     * called.
     */
    private Thread thread;
    private HttpUrl cmUrl;
    private String cmUuid;
    private String cmHostname;
    private int cmHttpsPort;
    private int cmHttpPort;

    /**
     * Set by the loop thread and read by isConnected from other threads.
     */
    private boolean connected;
    /**
     * Stays null until initRetrofit runs, and getCmStoreRetrofit reports null as an empty
     * Optional.
     */
    private CmStoreRetrofit cmStoreRetrofit;
    private CmCertificateRetrofit cmCertificateRetrofit;

    @Autowired
    public CentralManagerServiceImpl(SystemParameterInternal systemParameter, ApplicationEventPublisher eventPublisher, CryptographyService cryptographyService, ServiceWrapperService serviceWrapperService) {
        this.systemParameter = systemParameter;
        this.eventPublisher = eventPublisher;
        this.cryptographyService = cryptographyService;
        this.serviceWrapperService = serviceWrapperService;
        // An unset or blank UUID means stand-alone, and the other variables are then never read.
        // When the UUID is set, both port variables must hold integers, or Integer.valueOf throws
        // while the bean is being built.
        this.cmUuid = System.getenv("PRICER_CM_UUID");
        if(StringUtils.isNotBlank(cmUuid)) {
            this.cmHostname = System.getenv("PRICER_CM_HOSTNAME");
            this.cmHttpsPort = Integer.valueOf(System.getenv("PRICER_CM_PORT_HTTPS"));
            this.cmHttpPort = Integer.valueOf(System.getenv("PRICER_CM_PORT_HTTP"));
        }
    }

    /**
     * Interrupts the loop, which exits on the InterruptedException from its sleep, then waits up
     * to 10 seconds for the thread to end.
     */
    @PreDestroy
    public void destroy() throws InterruptedException {
        if (thread != null) {
            thread.interrupt();
            thread.join(10000L);
        }
    }

    @Override
    public void connect() throws InitializationException {
        // Without a UUID, no client or thread is created, so getCmStoreRetrofit stays empty and
        // isConnected stays false.
        if (StringUtils.isBlank(cmUuid)) {
            log.debug("L45512 : No Central Manager specified. Running stand alone.");
            return;
        }

        // The clients must exist before the thread starts, because the loop uses them on its first
        // cycle.
        initRetrofit();
        log.info("L45507 : Connecting to Central Manager at {}", cmUrl);
        thread = new Thread(this::run, CentralManagerService.class.getName());
        thread.start();
    }

    private void initRetrofit() {
        OkHttpClient okHttpClient;

        // The scheme is chosen only here. Once registration stores a certificate, the following
        // restart makes this branch choose HTTPS.
        if (cryptographyService.getCentralManagerCommunicationCertificate() != null) {
            //perform mTLS with the Central Manager once a communication certificate exists
            cmUrl = new HttpUrl.Builder().host(cmHostname).port(cmHttpsPort).scheme("https").build();
            okHttpClient = getSecureOkHttpClient();
        } else {
            cmUrl = new HttpUrl.Builder().host(cmHostname).port(cmHttpPort).scheme("http").build();
            okHttpClient = new OkHttpClient.Builder().build();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(cmUrl)
                .build();

        cmStoreRetrofit = retrofit.create(CmStoreRetrofit.class);
        cmCertificateRetrofit = retrofit.create(CmCertificateRetrofit.class);
    }

    /**
     * The same trust manager goes into both the SSL context and OkHttp, since this
     * sslSocketFactory overload takes both. Only this client sets a 30-second read timeout, and
     * the Apache verifier checks the host name against the server certificate.
     */
    private OkHttpClient getSecureOkHttpClient() {
        try {
            X509TrustManager x509TrustManager = createTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(createKeyManagers(), new TrustManager[] { x509TrustManager }, null);
            return new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .hostnameVerifier(new DefaultHostnameVerifier())
                    .sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager)
                    .build();
        } catch (GeneralSecurityException | IOException e) {
            // Any setup failure becomes unchecked and propagates out through initRetrofit and
            // connect.
            throw new RuntimeException(e);
        }
    }

    private KeyManager[] createKeyManagers() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IOException, CertificateException {
        SecureRandom random = new SecureRandom();
        // A one-off random password built from 130 random bits in base 32, giving at most 26
        // characters. It is reused for the store load, the key entry and the factory init, which
        // must all match.
        char[] password = new BigInteger(130, random).toString(32).toCharArray();
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from null creates an empty key store in memory, so nothing is read from disk.
        keyStore.load(null, password);
        // The chain presented to the server is the store's communication certificate followed by
        // the CA certificate.
        keyStore.setKeyEntry("localkey", cryptographyService.getCentralManagerCommunicationPrivateKey(), password,
                new Certificate[] {cryptographyService.getCentralManagerCommunicationCertificate(), cryptographyService.getCaCertificate() });
        keyManagerFactory.init(keyStore, password);
        return keyManagerFactory.getKeyManagers();
    }

    private X509TrustManager createTrustManager() throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Only the CA certificate is trusted, so the server must present a chain that ends in it.
        keyStore.load(null, "password".toCharArray());
        keyStore.setCertificateEntry("PricerCA", cryptographyService.getCaCertificate());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // OkHttp needs an X509TrustManager, so any result other than exactly one such manager is
        // rejected.
        if(trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
            return (X509TrustManager) trustManagers[0];
        } else {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
    }

    @Override
    public Optional<CmStoreRetrofit> getCmStoreRetrofit() {
        return Optional.ofNullable(cmStoreRetrofit);
    }

    /**
     * Each cycle rereads the ping interval, so a parameter change takes effect on the next cycle.
     * Without a certificate the loop registers, which ends in a restart. Otherwise it connects
     * when disconnected and then pings, so a connect and its first ping happen in the same cycle.
     * A failed ping leaves connected false, so the next cycle reconnects and publishes the event
     * again.
     */
    private void run() {
        try {
            while(true) {
                long pingInterval = systemParameter.getLong(SystemParameters.CENTRAL_MANAGER_PING_INTERVAL);
                try {
                    if (cryptographyService.getCentralManagerCommunicationCertificate() == null) {
                        registerStoreAndRestart();
                    } else {
                        if (!connected) {
                            connectToCentralManager();
                        }
                        if (connected) {
                            connected = pingCentralManager();
                            if (!connected) {
                                log.warn("L45834 : Connection to Central Manager {} lost", cmUrl);
                            }
                        }
                    }
                    Thread.sleep(pingInterval);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    connected = false;
                    log.error("L45509 : Error communicating with the Central Manager at {}.", cmUrl, e);
                    log.debug("L45511 : Error communicating with the Central Manager.", e);
                    // An interrupt during this sleep reaches the outer catch and also ends the
                    // loop.
                    Thread.sleep(pingInterval);
                }
            }
        } catch (InterruptedException e) {
            //Nothing to do here.
        }
    }

    private void registerStoreAndRestart() throws IOException {
        log.info("L45544 : Registering the store with the Central Manager at {}.", cmUrl);
        String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
        String centralManagerCsr = cryptographyService.getCentralManagerCsr();

        //read the ca cert before the first request and set it in cryptographyService
        String caCertificate = cmCertificateRetrofit.getCaCertificate().execute().body();
        cryptographyService.setCentralManagerCaCertificate(caCertificate);
        StoreRegistrationRequest storeRegistrationRequest = new StoreRegistrationRequest(storeUuid, centralManagerCsr);
        StoreRegistrationResponse registrationResponse = cmStoreRetrofit.registerStore(storeRegistrationRequest).execute().body();

        cryptographyService.setCentralManagerCommunicationCertificate(registrationResponse.getCertificate());

        log.debug("L45573 : Central Manager registration result: {}", registrationResponse);
        log.info("L45801 : Restarting server to enable https client authentication");
        // The restart is what switches the client to HTTPS, because initRetrofit only runs from
        // connect.
        serviceWrapperService.restartService();
    }

    /**
     * Any non-2xx status or I/O error counts as a failed ping, while unchecked exceptions
     * propagate to run.
     */
    private boolean pingCentralManager() {
        boolean success = false;
        try {
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
            success = cmStoreRetrofit.ping(storeUuid).execute().isSuccessful();
        } catch(IOException e) {
            //Ignore and return false.
        }

        if(success) {
            log.debug("L45835 : Pinging the Central Manager succeeded");
        } else {
            log.debug("L45836 : Pinging the Central Manager failed");
        }

        return success;
    }

    private void connectToCentralManager() {
        // The flag is reset first, so an unchecked exception from the call leaves the state
        // disconnected.
        connected = false;
        try {
            String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
            connected = cmStoreRetrofit.connect(storeUuid).execute().isSuccessful();
        } catch(IOException e) {
            //Ignore and try again next ping interval
        }

        if(connected) {
            log.info("L45837 : Connection to Central Manager {} established", cmUrl);
            // Published on the loop thread. The configuration sync listener only queues its work,
            // so it does not hold up this loop.
            eventPublisher.publishEvent(new CentralManagerConnectionEstablishedEvent());
        } else {
            log.warn("L45838 : Connection to Central Manager {} failed", cmUrl);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
