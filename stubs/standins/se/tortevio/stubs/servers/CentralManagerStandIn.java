// Stand-in for the central manager named by the environment PRICER_CM_UUID, PRICER_CM_HOSTNAME, PRICER_CM_PORT_HTTP and PRICER_CM_PORT_HTTPS (see README).
package se.tortevio.stubs.servers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plays the central manager on two ports of 127.0.0.1. It is a small certificate authority whose
 * key and certificate stay in its folder (ca.p12). Over HTTP it hands out its CA certificate and
 * registers a store by signing the certificate signing request the store sends for its own UUID.
 * Over HTTPS it asks for a client certificate signed by that CA and answers the store named in
 * it: connect, ping, the checksum of the store's configuration and the configuration itself. The
 * configuration is the PRC file a user drops into its folder as configuration/STORE_UUID.prc;
 * its checksum is the SHA-1 the store server keeps of the PRC it installed.
 */
public class CentralManagerStandIn {

    /**
     * Loads or creates the CA keystore in the constructor, then start opens the plain and the TLS
     * server; both handlers sign with caKey and caCertificate, so those must exist before start.
     * Registration over HTTP writes stores/UUID.pem, and the HTTPS handler accepts a store only
     * when that file exists and the common name of its client certificate equals the UUID in the
     * path. The checksum and configuration calls read configuration/UUID.prc afresh on every
     * request, so a PRC dropped into the folder takes effect at once. Every keystore and key here
     * uses the fixed PASSWORD.
     */
    private static final String API = "/api/internal/central/v1/";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final int httpPort;
    private final int httpsPort;
    private final File folder;
    private Server http;
    private Server https;
    private final PrivateKey caKey;
    private final X509Certificate caCertificate;

    public CentralManagerStandIn(int httpPort, int httpsPort, File folder) throws IOException, GeneralSecurityException,
            OperatorCreationException {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.folder = folder;
        KeyStore ca = loadOrCreateCa(new File(folder, "ca.p12"));
        caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
        caCertificate = (X509Certificate) ca.getCertificate("ca");
    }

    public void start() throws Exception {
        http = StandInServers.serve(httpPort, null, this::handleHttp);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setSslContext(serverSslContext());
        ssl.setNeedClientAuth(true);
        https = StandInServers.serve(httpsPort, ssl, this::handleHttps);
        System.out.println("Central manager stand-in on http://127.0.0.1:" + StandInServers.port(http)
                + " and https://127.0.0.1:" + StandInServers.port(https) + ", configurations in "
                + new File(folder, "configuration").getAbsolutePath());
    }

    public void stop() throws Exception {
        http.stop();
        https.stop();
    }

    private void handleHttp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        System.out.println("Central manager: " + request.getMethod() + " " + path);
        try {
            if (path.equals(API + "certificates/ca") && "GET".equals(request.getMethod())) {
                StandInServers.sendText(response, 200, pem(caCertificate));
            } else if (path.equals(API + "stores") && "POST".equals(request.getMethod())) {
                JsonNode registration = new ObjectMapper().readTree(StandInServers.body(request));
                String storeUuid = registration.path("storeUuid").asText();
                PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(
                        new StringReader(registration.path("csr").asText())).readObject();
                if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))
                        || !storeUuid.equals(commonName(csr.getSubject()))) {
                    StandInServers.sendText(response, 400, "The request is not signed for store " + storeUuid);
                    return;
                }
                X509Certificate certificate = sign(csr.getSubject(), csr.getSubjectPublicKeyInfo(), KeyPurposeId.id_kp_clientAuth);
                File stored = new File(new File(folder, "stores"), storeUuid + ".pem");
                stored.getParentFile().mkdirs();
                Files.write(stored.toPath(), pem(certificate).getBytes(StandardCharsets.US_ASCII));
                System.out.println("Central manager: store " + storeUuid + " registered, certificate " + certificate.getSerialNumber());
                StandInServers.send(response, 200, "application/json", new ObjectMapper()
                        .writeValueAsBytes(new ObjectMapper().createObjectNode().put("certificate", pem(certificate))));
            } else {
                StandInServers.sendText(response, 404, "No such call: " + path);
            }
        } catch (GeneralSecurityException | OperatorCreationException | PKCSException e) {
            e.printStackTrace();
            StandInServers.sendText(response, 500, e.toString());
        }
    }

    private void handleHttps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        System.out.println("Central manager: " + request.getMethod() + " " + path + " (https)");
        String[] parts = path.substring(API.length()).split("/");
        X509Certificate client = ((X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate"))[0];
        // With fewer than three path segments, or a first segment other than stores, storeUuid
        // stays empty, and the common-name check below then refuses the request with 403.
        String storeUuid = parts.length > 2 && parts[0].equals("stores") ? parts[1] : "";
        if (!storeUuid.equals(commonName(X500Name.getInstance(client.getSubjectX500Principal().getEncoded())))
                || !new File(new File(folder, "stores"), storeUuid + ".pem").exists()) {
            StandInServers.sendText(response, 403, "Not the certificate of a registered store " + storeUuid);
            return;
        }
        File configuration = new File(new File(folder, "configuration"), storeUuid + ".prc");
        String call = request.getMethod() + " " + path.substring((API + "stores/" + storeUuid + "/").length());
        switch (call) {
        case "POST connect":
            System.out.println("Central manager: store " + storeUuid + " connected");
            StandInServers.send(response, 200, null, new byte[0]);
            break;
        case "GET ping":
            StandInServers.send(response, 200, null, new byte[0]);
            break;
        case "PUT configuration/checksum":
            String installed = new String(StandInServers.body(request), StandardCharsets.UTF_8);
            // With no PRC file the checksum is JSON null; the checksum the store sent is only
            // logged, never compared with this one.
            String checksum = configuration.exists() ? DigestUtils.sha1Hex(Files.readAllBytes(configuration.toPath())) : null;
            System.out.println("Central manager: store " + storeUuid + " has configuration " + installed + ", here " + checksum);
            StandInServers.send(response, 200, "application/json", new ObjectMapper()
                    .writeValueAsBytes(new ObjectMapper().createObjectNode().put("configurationChecksum", checksum)));
            break;
        case "GET configuration":
            if (configuration.exists()) {
                StandInServers.send(response, 200, "application/octet-stream", Files.readAllBytes(configuration.toPath()));
            } else {
                StandInServers.sendText(response, 404, "No configuration for store " + storeUuid);
            }
            break;
        default:
            StandInServers.sendText(response, 404, "No such call: " + path);
        }
    }

    private static String commonName(X500Name name) {
        return name.getRDNs(BCStyle.CN).length == 0 ? null : IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }

    /** The HTTPS side shows a certificate of this CA and trusts client certificates it signed. */
    private SSLContext serverSslContext() throws GeneralSecurityException, IOException, OperatorCreationException {
        // A new server key and certificate are made on every start; only the CA persists, in
        // ca.p12.
        KeyPair serverKey = newKeyPair();
        X509Certificate serverCertificate = sign(new X500Name("CN=127.0.0.1"),
                SubjectPublicKeyInfo.getInstance(serverKey.getPublic().getEncoded()), KeyPurposeId.id_kp_serverAuth);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, PASSWORD);
        keys.setKeyEntry("server", serverKey.getPrivate(), PASSWORD, new Certificate[] { serverCertificate, caCertificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, PASSWORD);
        trusted.setCertificateEntry("ca", caCertificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private X509Certificate sign(X500Name subject, SubjectPublicKeyInfo publicKey, KeyPurposeId purpose)
            throws GeneralSecurityException, IOException, OperatorCreationException {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(now),
                new Date(now - 60_000L), new Date(now + 365L * 24 * 3600 * 1000), subject, publicKey)
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose))
                .addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    private static KeyStore loadOrCreateCa(File file) throws IOException, GeneralSecurityException, OperatorCreationException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            return store;
        }
        KeyPair key = newKeyPair();
        X500Principal name = new X500Principal("CN=Central manager stand-in CA");
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 10L * 365 * 24 * 3600 * 1000), name, key.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        store.load(null, PASSWORD);
        store.setKeyEntry("ca", key.getPrivate(), PASSWORD, new Certificate[] { certificate });
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
        return store;
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(Object object) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }
}
