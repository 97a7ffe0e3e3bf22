/*
 * Checks hashes without a "hash" prefix: Base64 of a SHA digest over the password's UTF-8 bytes,
 * with the username unused. It never creates hashes, so LocalUserProviderImpl rehashes such users
 * in the encoder's format after a successful login.
 */
package se.tortevio.esl.usermanagement.providers.local;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SHA1PasswordHashVerifier implements PasswordHashVerifier {
    private static final Logger log = LogManager.getLogger(SHA1PasswordHashVerifier.class);

    @Override
    public boolean verifyPasswordHash(String username, String plainTextPassword, String passwordHash) {
        // A null password never matches.
        if (plainTextPassword == null)
            return false;

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA");
            md.update(plainTextPassword.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            log.debug("L45422 : Failed to verify SHA1 hash", e);
        }

        byte[] raw = md.digest();
        // The Base64 bytes of the digest are compared with the stored string in constant time.
        return MessageDigest.isEqual(Base64.encodeBase64(raw), passwordHash.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isCompatible(String passwordHash) {
        // Any value not starting with "hash" falls to this verifier, making it the catch-all for
        // unprefixed hashes.
        return !passwordHash.startsWith("hash");
    }
}
