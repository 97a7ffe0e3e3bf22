/*
 * Builds, encrypts, signs and posts a statistics payload, then returns the server's reply. submit
 * deflates the UTF-8 text and encrypts it with AES-CBC under a fresh random key and IV. It wraps
 * that AES key with an RSA public key and signs the IV plus ciphertext with an RSA private key,
 * loading both keys from classpath resources on every call. The version, data, key and signature
 * go into JSON, which is sent as the single multipart text field "data". The SecureRandom is the
 * only state kept between calls.
 */
package se.tortevio.statistics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.util.HttpClientFactory;

@Service("StatisticsSubmitter")
public class StatisticsSubmitterImpl implements StatisticsSubmitter {

    private static final Logger log = LogManager.getLogger(StatisticsSubmitterImpl.class);

    @Autowired
    private HttpClientFactory httpClientFactory;

    public static final String VERSION = "1";
    /**
     * One generator supplies both the 16-byte AES key and the 16-byte IV, so each submission gets
     * a new key and IV.
     */
    private SecureRandom rnd = new SecureRandom();

    @Override
    public String submit(String host, String data) throws IOException, GeneralSecurityException, URISyntaxException {
        Map<String, Object> values = new HashMap<>();
        values.put("version", VERSION);

        // Sixteen random bytes make an AES-128 key, which is wrapped with the RSA public key so
        // that only the holder of the matching private key can read the data.
        byte[] key = new byte[16];
        rnd.nextBytes(key);
        byte[] encodedKey = encryptKey(key);

        byte[] iv = new byte[16];
        rnd.nextBytes(iv);
        IvParameterSpec specIv = new IvParameterSpec(iv);

        // This buffer holds only the deflated bytes; encryption is applied to its contents
        // afterwards.
        ByteArrayOutputStream encryptedProcessedData = new ByteArrayOutputStream();
        // Closing the deflater at the end of this block writes its last compressed block, so
        // toByteArray must be called after the block ends.
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(encryptedProcessedData)) {
            byte[] bytes = data.getBytes(Charsets.UTF_8);
            log.info("L70229 : Statistics size before compression: " + bytes.length);
            deflate.write(bytes);
        }
        byte[] body = encryptData(encryptedProcessedData.toByteArray(), key, specIv);
        // The IV goes in front of the ciphertext in the clear, so the receiver splits off the
        // first 16 bytes; for example, 100 deflated bytes pad to 112 ciphertext bytes, giving 128
        // bytes here.
        byte[] ivAndData = ArrayUtils.addAll(iv, body);
        log.info("L70230 : Statistics size after compression and encryption: " + ivAndData.length);

        values.put("data", ivAndData);
        values.put("key", encodedKey);
        // The signature covers the IV and ciphertext together, but not the wrapped key or the
        // version.
        values.put("signature", sign(ivAndData));

        try (CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
            URI url = new URI("http://" + host + "/submitStatistics");
            ObjectMapper mapper = new ObjectMapper();
            // Jackson writes byte arrays as Base64 strings, so the data, key and signature fields
            // become JSON text.
            String postData = mapper.writeValueAsString(values);
            HttpEntity multipart = MultipartEntityBuilder.create().addTextBody("data", postData).build();
            HttpPost request = new HttpPost(url);
            request.setEntity(multipart);

            HttpResponse response = httpClient.execute(request);
            // The response body is read before the try block ends, because closing the client
            // releases the connection.
            return IOUtils.toString(response.getEntity().getContent());
        }
    }

    private byte[] encryptData(byte[] data, byte[] key, IvParameterSpec specIv) throws GeneralSecurityException,
            IOException {
        SecretKeySpec secret = new SecretKeySpec(key, "AES");
        // PKCS5 padding always adds 1 to 16 bytes, so the output is the input length rounded up to
        // the next multiple of 16.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, secret, specIv);
        byte[] dataEnc = cipher.doFinal(data);
        return dataEnc;
    }

    /**
     * The private key is read and parsed again on every signing call.
     */
    private byte[] sign(byte[] data) throws GeneralSecurityException, IOException {
        PrivateKey key = readPrivateKeyFromFile("/r3server.key.der");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private byte[] encryptKey(byte[] data) throws GeneralSecurityException, IOException {
        PublicKey key = readPublicKeyFromFile("/publicStatistics.crt.der");
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // getOutputSize returns the modulus length, for example 256 bytes for a 2048-bit key, so
        // the array holds the whole wrapped key.
        byte[] enc = new byte[cipher.getOutputSize(data.length)];
        int enc_len = cipher.update(data, 0, data.length, enc, 0);
        enc_len += cipher.doFinal(enc, enc_len);
        return enc;
    }

    private PublicKey readPublicKeyFromFile(String filepath) throws GeneralSecurityException, IOException {
        // A path with a leading slash is resolved from the classpath root, not from this class's
        // package.
        try (InputStream file = this.getClass().getResourceAsStream(filepath)) {
            byte[] keyBytes = IOUtils.toByteArray(file);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        }
    }

    /**
     * The resource must hold DER-encoded PKCS#8 bytes; other formats make generatePrivate throw.
     */
    private PrivateKey readPrivateKeyFromFile(String filepath) throws GeneralSecurityException, IOException {
        try (InputStream file = this.getClass().getResourceAsStream(filepath)) {
            byte[] keyBytes = IOUtils.toByteArray(file);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) kf.generatePrivate(spec);
        }
    }

}
