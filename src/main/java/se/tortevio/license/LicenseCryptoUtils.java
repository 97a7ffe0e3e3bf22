/*
 * Turns a stored license entity into a LicenseKey. The Base64 key is split into an initialization
 * vector, an RSA-encrypted AES key, an RSA signature and the AES ciphertext. The AES key is
 * recovered with a bundled private key, and the payload is AES-CBC decrypted and zlib-inflated.
 * Its signature is then checked against a bundled public key, and the JSON is read into a
 * LicenseKey. A failure along the way is logged and gives null, so callers skip that license.
 */
package se.tortevio.license;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.entity.LicenseEntity;

public class LicenseCryptoUtils {

    private static final Logger log = LogManager.getLogger(LicenseCryptoUtils.class);

    public LicenseKey decrypt(LicenseEntity licenseEntity){

        try {
            // Layout: bytes 0–15 are the IV, 16–271 the 256-byte RSA block holding the AES key,
            // 272–527 the 256-byte signature, and 528 to the end the encrypted payload.
            byte[] decodedLicenseKey = Base64.decodeBase64(licenseEntity.getLicenseKey());
            byte[] initializationVectorBytes = Arrays.copyOfRange(decodedLicenseKey, 0, 16);
            byte[] decryptedKeyEntity = Arrays.copyOfRange(decodedLicenseKey, 16, 272);
            byte[] signatureBytes = Arrays.copyOfRange(decodedLicenseKey, 272, 528);
            // Only the first 16 bytes of the RSA output are used, which gives a 128-bit AES key.
            byte[] decryptedPayload = decryptData(
                    Arrays.copyOfRange(decodedLicenseKey, 528, decodedLicenseKey.length),
                    Arrays.copyOfRange(decryptKey(decryptedKeyEntity), 0, 16),
                    initializationVectorBytes);
            // The signature covers the decrypted and inflated payload, so it is checked on the
            // plain JSON bytes before any parsing.
            if(!verifySignature(decryptedPayload,signatureBytes)) {
                log.warn("L67474 : Unable to verify signature of license, id {}, ignoring this license. Continuing with next.",licenseEntity.getId());
                return null;
            }
            String json = new String(decryptedPayload, Charset.forName("UTF-8"));
            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown JSON properties are ignored instead of failing the whole license.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
            SimpleModule module = new SimpleModule("LicenseModule", new Version(1, 0, 0, null));
            // Map-typed properties are read with the feature deserializer, which keeps only
            // recognised feature ids.
            module.addDeserializer(Map.class, new LicenseFeatureDeserializer());
            objectMapper.registerModule(module);
            return objectMapper.readValue(json,LicenseKey.class);

        } catch (ArrayIndexOutOfBoundsException|IOException|GeneralSecurityException e) {
            log.warn("L67473 : Unable to read or parse license, id {}, ignoring this license. Continuing with next.",licenseEntity.getId(),e);
            return null;
        }
    }

    private byte[] decryptKey(byte[] dataToDecrypt) throws GeneralSecurityException, IOException {
        PrivateKey key = readPrivateKeyFromFile("se/tortevio/license/license-encryption.key.der");
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The buffer is sized by getOutputSize, which can be larger than the real plaintext; the
        // whole buffer is returned, and decrypt uses only its start as the key.
        byte[] cipherData = new byte[cipher.getOutputSize(dataToDecrypt.length)];
        int ctLength = cipher.update(dataToDecrypt, 0, dataToDecrypt.length, cipherData, 0);
        ctLength += cipher.doFinal(cipherData, ctLength);
        return cipherData;
    }

    private PrivateKey readPrivateKeyFromFile(String privateKeyFileName) throws GeneralSecurityException, IOException {
    	// Keys are read as classpath resources; this private key must be a PKCS#8 DER encoding.
    	try(InputStream in = this.getClass().getClassLoader().getResourceAsStream(privateKeyFileName)) {
    		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(IOUtils.toByteArray(in));
    		KeyFactory factory = KeyFactory.getInstance("RSA");
    		return (RSAPrivateKey) factory.generatePrivate(spec);
        }
    }

    private byte[] decryptData(byte[] dataToDecrypt, byte[] privateKey, byte[] iv) throws GeneralSecurityException, IOException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(privateKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] decodedEncryptedData = cipher.doFinal(dataToDecrypt);
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Closing the inflater stream finishes writing the inflated data into os, so toByteArray
        // is called only after this block ends.
        try(InflaterOutputStream zos = new InflaterOutputStream(os)) {
            zos.write(decodedEncryptedData, 0, decodedEncryptedData.length);
        }
        return os.toByteArray();
    }

    /**
     * A failure to load the key or to verify is reported as false, which decrypt treats the same
     * as a bad signature.
     */
    private boolean verifySignature(byte[] licenseKey,byte[] signature) {
        try {
            PublicKey publicKey = readPublicKeyFromFile("se/tortevio/license/license-sign.crt.der");
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(licenseKey);
            return sig.verify(signature);
        } catch (GeneralSecurityException|IOException e) {
            return false;
        }
    }

    private PublicKey readPublicKeyFromFile(String publicKeyFileName) throws GeneralSecurityException, IOException {
    	// The public key resource must be an X.509 SubjectPublicKeyInfo DER encoding.
    	try(InputStream in = this.getClass().getClassLoader().getResourceAsStream(publicKeyFileName)) {
    		X509EncodedKeySpec spec = new X509EncodedKeySpec(IOUtils.toByteArray(in));
    		KeyFactory factory = KeyFactory.getInstance("RSA");
    		return factory.generatePublic(spec);
        }
    }
}
