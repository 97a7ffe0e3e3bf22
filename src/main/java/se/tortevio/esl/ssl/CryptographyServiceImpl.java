/*
 * Loads, creates and stores the RSA keys and X.509 certificates for two JKS key stores: one for
 * central manager communication and one for the in-store web UI's HTTPS. The constructor fills the
 * cached key and certificate fields from both stores, and the getters only return those cached
 * values. The central manager store is set up in a fixed order: generateRmiKey creates the file,
 * getCentralManagerCsr makes the key pair and a PEM signing request,
 * setCentralManagerCaCertificate stores the CA, and setCentralManagerCommunicationCertificate
 * checks the signed certificate against that CA. Only then does it save the certificate with its
 * key.
 */
package se.tortevio.esl.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

@Service
public class CryptographyServiceImpl implements CryptographyService {
    /**
     * Only the web store load and the key-creation methods log; the central manager load drops its
     * errors silently.
     */
    private static final Logger log = LogManager.getLogger(CryptographyServiceImpl.class);

    /**
     * Bit length used by every RSA key pair generated in this class.
     */
    private static final int KEYSIZE = 4096;
    private static final String CM_COMMUNICATION_KEY_ALIAS = "CmCommunicationKey";
    private static final String CM_CA_ALIAS = "CmCa";
    private static final String WEB_CERTIFICATE_ALIAS = "webInstoreUI";

    private SystemParameterInternal systemParameter;
    /**
     * Set either by loading the central manager store or by getCentralManagerCsr; stays null until
     * one of them succeeds.
     */
    private KeyPair cmCommKeyPair;
    private KeyPair webInstoreKeyPair;
    private X509Certificate caCertificate;
    private X509Certificate cmCommCertificate;
    private X509Certificate webInstoreCertificate;
    /**
     * Holds the external store's chain without its leaf certificate; stays null when no external
     * chain with more than one entry was loaded.
     */
    private Certificate[] webInstoreCertificateChain;


    static {
        // Registers Bouncy Castle once per class load; convertToCertificate asks for the provider
        // by the name "BC" and fails without this registration.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Autowired
    public CryptographyServiceImpl(SystemParameterInternal systemParameter) {
        this.systemParameter = systemParameter;
        // Both loads run in the constructor and catch their own errors, so a missing or unreadable
        // store leaves the matching fields null rather than stopping the bean from being created.
        loadCentralManagerSSLCertificatesAndKeys();
        loadWebInstoreSSLCertificatesAndKeys();
    }

    private void loadWebInstoreSSLCertificatesAndKeys() {
        try {
            File webInstoreKeyStore = getWebInstoreKeyStore();
            // A missing web store is first replaced by a freshly generated self-signed one, so the
            // internal store below can always be loaded.
            if(!webInstoreKeyStore.exists()){
                createWebInstoreKeyStore();
            }
            KeyStore store = loadKeyStore(webInstoreKeyStore, "WEB_KEYSTORE_PASSWORD_PLACEHOLDER");
            RSAPrivateCrtKey key = null;
            final String alias = systemParameter.getString(SystemParameters.JAVA_KEY_STORE_CERTIFICATE_ALIAS);
            final String password = systemParameter.getString(SystemParameters.JAVA_KEY_STORE_PASSWORD);
            final String path = systemParameter.getString(SystemParameters.JAVA_KEY_STORE_PATH);
            final File externalKeyStore = getExternalKeyStore();
            // The external store is tried only when the alias, password and path parameters are
            // all non-empty and the file exists; otherwise the internal store's own entry is used.
            if(!alias.isEmpty() && externalKeyStore.exists() && !password.isEmpty() && !path.isEmpty()){
                try{
                    final KeyStore externalStore = loadKeyStore(externalKeyStore, password);
                    // If the external store loads but has no entry under the alias, neither this
                    // branch nor the fallback sets the key, so webInstoreKeyPair stays null.
                    if(externalStore.containsAlias(alias)){
                        final Certificate[] certificateChain = externalStore.getCertificateChain(alias);
                        webInstoreCertificate = (X509Certificate) externalStore.getCertificate(alias);
                        key = (RSAPrivateCrtKey) externalStore.getKey(alias, password.toCharArray());
                        // The leaf is already held in webInstoreCertificate, so only the rest of
                        // the chain is kept; for a chain of leaf, intermediate and root (length
                        // 3), indices 1 and 2 are copied. A one-entry chain leaves the field null.
                        if(certificateChain.length > 1) {
                            webInstoreCertificateChain = Arrays.copyOfRange(certificateChain, 1, certificateChain.length);
                        }
                    }
                }catch (Exception e){
                    log.warn("L46287 : Error caught when retrieving customer certificate. ", e);
                    webInstoreCertificate = (X509Certificate) store.getCertificate(WEB_CERTIFICATE_ALIAS);
                    key = (RSAPrivateCrtKey) store.getKey(WEB_CERTIFICATE_ALIAS, "WEB_KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
                }
            }else if (store.containsAlias(WEB_CERTIFICATE_ALIAS)) {
                webInstoreCertificate = (X509Certificate) store.getCertificate(WEB_CERTIFICATE_ALIAS);
                key = (RSAPrivateCrtKey) store.getKey(WEB_CERTIFICATE_ALIAS, "WEB_KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
            }
            // The store returns only the private key, so the public key is rebuilt from the CRT
            // key's modulus and public exponent to form a matching pair.
            if (key != null) {
                RSAPublicKeySpec spec = new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
                webInstoreKeyPair = new KeyPair(publicKey, key);
            }
        } catch (Exception e) {
            log.warn("L46246 : Error caught when creating/retrieving https certificate. ", e);
        }
    }

    @Override
    public Optional<Certificate[]> getWebInstoreCertificateChain() {
        // Empty when no external chain longer than one certificate was loaded.
        return Optional.ofNullable(webInstoreCertificateChain);
    }

    private void loadCentralManagerSSLCertificatesAndKeys() {
        try {
            File centralManagerKeyStore = getCentralManagerKeyStore();
            // With no store file, the CA, the communication key pair and its certificate all stay
            // null; the CA and communication entries are read independently, so either can be
            // present without the other.
            if (centralManagerKeyStore.exists()) {
                KeyStore store = loadKeyStore(centralManagerKeyStore, "KEYSTORE_PASSWORD_PLACEHOLDER");
                if (store.containsAlias(CM_CA_ALIAS)) {
                    caCertificate = (X509Certificate) store.getCertificate(CM_CA_ALIAS);
                }
                if (store.containsAlias(CM_COMMUNICATION_KEY_ALIAS)) {
                    RSAPrivateCrtKey key = (RSAPrivateCrtKey) store.getKey(CM_COMMUNICATION_KEY_ALIAS, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
                    RSAPublicKeySpec spec = new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
                    PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
                    cmCommKeyPair = new KeyPair(publicKey, key);
                    cmCommCertificate = (X509Certificate) store.getCertificate(CM_COMMUNICATION_KEY_ALIAS);
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // An unreadable key store leaves the keys and certificates unset.
        }
    }

    /**
     * Builds a self-signed certificate with issuer equal to subject, which needs no CA, and writes
     * it under WEB_CERTIFICATE_ALIAS to the path of getWebInstoreKeyStore.
     */
    private void createWebInstoreKeyStore() throws NoSuchAlgorithmException, IOException, CertificateException, KeyStoreException, OperatorCreationException{
        KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
        keyGenerator.initialize(KEYSIZE, new SecureRandom());

        KeyPair keyPair = keyGenerator.generateKeyPair();

        X500Name subjectName =  new X500Name("C=SE, ST=STO, O=Example Org, CN=*.vendor.example");
        // The serial is the current time in milliseconds, so certificates created at different
        // moments get different serials.
        BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        // The start of validity is a fixed instant, not the creation time, so every regenerated
        // certificate has the same validity window, which ends 20 years later; Calendar months are
        // zero-based.
        calendar.set(2018, 1, 7, 11, 59, 59);
        final Date notBefore = calendar.getTime();
        calendar.add(Calendar.YEAR, 20);
        final Date notAfter = calendar.getTime();

        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                subjectName,
                serialNumber,
                notBefore,
                notAfter,
                subjectName,
                keyPair.getPublic());

        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WITHRSA").build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certBuilder.build(contentSigner));
        char[] password = "WEB_KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");

        // A key store has to be loaded, here with null as an empty source, before it accepts
        // entries; without this call setEntry throws KeyStoreException.
        keyStore.load(null, password);

        KeyStore.PrivateKeyEntry keyStoreEntry = new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[] { certificate });
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password);

        keyStore.setEntry(WEB_CERTIFICATE_ALIAS, keyStoreEntry, protParam);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(getWebInstoreKeyStore().getPath().toString());
            keyStore.store(outputStream, password);
        } finally{
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    @Override
    public File getCentralManagerKeyStore() {
        return R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.DATA, "sslkey.jks");
    }

    public File getWebInstoreKeyStore(){
        return  R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.CONFIG, "webSSL.jks");
    }

    private File getExternalKeyStore(){
        return new File(systemParameter.getString(SystemParameters.JAVA_KEY_STORE_PATH));
    }

    @Override
    public void generateRmiKey() {
        try {
            File centralManagerKeyStore = getCentralManagerKeyStore();
            // Runs only when the central manager store file does not exist yet, so an existing
            // store and its keys are never overwritten here.
            if (!centralManagerKeyStore.exists()) {
                log.info("L45460 : Generating ssl key.");
                KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
                keyGenerator.initialize(KEYSIZE, new SecureRandom());
                KeyPair keyPair = keyGenerator.generateKeyPair();

                X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
                certificateGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
                certificateGenerator.setIssuerDN(new X509Principal("CN=Example Server, L=Example City, C=SE"));

                // Validity starts one day in the past: 1000L*60*60*24 = 86,400,000 ms.
                certificateGenerator.setNotBefore(new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24));
                // Thirty years of 365 days is 946,080,000,000 ms, which is far beyond the int
                // range; the long literal 1000L keeps the whole product in long arithmetic.
                certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 365 * 30)));
                certificateGenerator.setSubjectDN(new X509Principal("CN=Example Server, L=Example City, C=SE"));

                certificateGenerator.setPublicKey(keyPair.getPublic());
                certificateGenerator.setSignatureAlgorithm("SHA256withRSA");

                X509Certificate certificate = certificateGenerator.generate(keyPair.getPrivate());
                KeyStore keyStore = KeyStore.getInstance("JKS");

                // Empty initialisation so the key entry can be added before saving.
                keyStore.load(null, null);
                keyStore.setKeyEntry("PricerKey", keyPair.getPrivate(), "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray(),
                        new Certificate[]{certificate});

                saveKeyStore(centralManagerKeyStore, keyStore);
            }
        } catch (IOException | GeneralSecurityException e) {
            log.error("L45459 : Failed to create key.", e);
        }
    }

    /**
     * Overwrites the whole file with the central manager store password; it is used only for the
     * central manager store.
     */
    private void saveKeyStore(File file, KeyStore store) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            store.store(stream, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        }
    }

    @Override
    public String getCentralManagerCsr() {
        try {
            File centralManagerKeyStore = getCentralManagerKeyStore();
            // Throws if the store file is absent, so generateRmiKey must have created it; the
            // failure surfaces as PricerRuntimeException.
            KeyStore keyStore = loadKeyStore(centralManagerKeyStore, "KEYSTORE_PASSWORD_PLACEHOLDER");

            // A new key pair is generated only when no communication entry is stored, and it lives
            // only in cmCommKeyPair until setCentralManagerCommunicationCertificate saves it with
            // its signed certificate; otherwise the pair loaded by the constructor is reused.
            if (!keyStore.containsAlias(CM_COMMUNICATION_KEY_ALIAS)) {
                log.info("L45656 : Generating Central Manager communication key.");

                KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
                keyGenerator.initialize(KEYSIZE, new SecureRandom());

                cmCommKeyPair = keyGenerator.generateKeyPair();
            }

            String uuid = systemParameter.getString(SystemParameters.STORE_UUID);
            // The request's subject is CN set to the store UUID parameter, and the request is
            // signed with the communication private key to prove possession.
            PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal("CN=" + uuid),
                    cmCommKeyPair.getPublic());

            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(cmCommKeyPair.getPrivate());
            PKCS10CertificationRequest request = requestBuilder.build(contentSigner);
            return convertToString(request);
        }catch (IOException  | GeneralSecurityException | OperatorCreationException e) {
            log.error("L45655 : Failed to create key.", e);
            throw new PricerRuntimeException("Key generation failed", e);
        }
    }

    @Override
    public void setCentralManagerCaCertificate(String pem) {
        try {
            File centralManagerKeyStore = getCentralManagerKeyStore();
            KeyStore keyStore = loadKeyStore(centralManagerKeyStore, "KEYSTORE_PASSWORD_PLACEHOLDER");
            // The field is assigned before the store is written, so a failed save still leaves the
            // new CA in memory.
            caCertificate = convertToCertificate(pem);
            keyStore.setCertificateEntry(CM_CA_ALIAS, caCertificate);
            saveKeyStore(centralManagerKeyStore, keyStore);
        } catch (IOException | GeneralSecurityException e) {
            throw new PricerRuntimeException("Key generation failed", e);
        }
    }

    @Override
    public void setCentralManagerCommunicationCertificate(String pem) {
        try {
            File centralManagerKeyStore = getCentralManagerKeyStore();
            KeyStore keyStore = loadKeyStore(centralManagerKeyStore, "KEYSTORE_PASSWORD_PLACEHOLDER");
            X509Certificate certificate = convertToCertificate(pem);
            certificate.checkValidity();
            // verify throws unless the certificate was signed by the CA key, so
            // setCentralManagerCaCertificate must have run first. The field is replaced only
            // after checkValidity and verify accept the certificate.
            certificate.verify(caCertificate.getPublicKey());
            cmCommCertificate = certificate;
            // The entry pairs the in-memory key from getCentralManagerCsr or the constructor load
            // with a chain ordered leaf first, then CA, replacing any earlier communication entry.
            keyStore.setKeyEntry(CM_COMMUNICATION_KEY_ALIAS,
                    cmCommKeyPair.getPrivate(),
                    "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray(),
                    new Certificate[]{cmCommCertificate, caCertificate});
            saveKeyStore(centralManagerKeyStore, keyStore);
        } catch (IOException | GeneralSecurityException e) {
            throw new PricerRuntimeException("Key generation failed", e);
        }
    }

    @Override
    public Key getCentralManagerCommunicationPrivateKey() {
        // Null until a communication key pair has been loaded or generated.
        if (cmCommKeyPair == null) {
            return null;
        }
        return cmCommKeyPair.getPrivate();
    }

    @Override
    public Certificate getCentralManagerCommunicationCertificate() {
        // Null until a communication certificate has been loaded or accepted.
        return cmCommCertificate;
    }

    @Override
    public Certificate getCaCertificate() {
        return caCertificate;
    }

    @Override
    public Certificate getWebInstoreCertificate() {
        return webInstoreCertificate;
    }

    @Override
    public KeyPair getWebInstoreKeyPair() {
        return webInstoreKeyPair;
    }

    /**
     * Reads the file as JKS; a missing file or wrong password makes this throw instead of
     * returning an empty store.
     */
    private KeyStore loadKeyStore(File file, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream stream = new FileInputStream(file)) {
            keyStore.load(stream, password.toCharArray());
        }
        return keyStore;
    }

    private X509Certificate convertToCertificate(String pem) throws IOException, CertificateException {
        // Only the first PEM object is read, and the cast throws ClassCastException, which callers
        // do not catch, when that object is not a certificate.
        Object parsed = new PEMParser(new StringReader(pem)).readObject();
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate((X509CertificateHolder) parsed);
    }

    private String convertToString(Object object) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        pemWriter.writeObject(object);
        // Closing flushes the buffered PEM text into the StringWriter; reading the buffer before
        // this could return incomplete output.
        pemWriter.close();
        return stringWriter.toString();
    }
}
