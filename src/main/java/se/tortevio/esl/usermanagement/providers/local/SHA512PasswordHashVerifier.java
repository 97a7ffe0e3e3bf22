/*
 * Checks "hashV1:" hashes stored as prefix:salt:hash. The unsalted form is "hashV1:" plus URL-safe
 * Base64 of SHA-512 over username, a fixed string and password; its prefix is then stripped, the
 * stored salt appended, and the result hashed again with SHA-512 and compared with the last
 * segment. It never creates hashes.
 */
package se.tortevio.esl.usermanagement.providers.local;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

@Component
public class SHA512PasswordHashVerifier implements PasswordHashVerifier {

    private static final SecureRandom random = new SecureRandom();

    @Override
    public boolean verifyPasswordHash(String username, String password, String passwordHash) {
        // The computed value keeps its prefix here; compareSaltedPassword removes it.
        String computedHash = hashPassword(username, password);
        return compareSaltedPassword(passwordHash, computedHash);
    }

    @Override
    public boolean isCompatible(String passwordHashAny) {
        // Values with this prefix also start with "hash", so the SHA-1 verifier never claims them.
        return passwordHashAny.startsWith("hashV1:");
    }

    /**
     * Hash the username concatenated with a static string and the plain text password.
     *
     * @param username The user name
     * @param password The password to be hashed
     *
     * @return The hashed password encoded with URL-safe Base64, prefixed with "hashV1:"
     */
    private String hashPassword(String username, String password) {
        String stringToHash = username + "<PASSWORD_PEPPER>" + password;

        return "hashV1:" + Base64.encodeBase64URLSafeString(DigestUtils.sha512(stringToHash));
    }

    /**
     * Compares the stored salted password-hash with the calculated hash
     *
     * @param storedSaltedHash The stored hash in the form prefix:salt:hash
     * @param unsaltedHash The calculated hash in the form prefix:hash
     *
     * @return True if the password checks out.
     */
    private boolean compareSaltedPassword(String storedSaltedHash, String unsaltedHash) {
        // Take the salt from the hashed password
        String salt = storedSaltedHash.substring(storedSaltedHash.indexOf(":") + 1, storedSaltedHash.lastIndexOf(":"));

        // Strip the prefix from the calculated hash
        String hashValue = unsaltedHash.substring(unsaltedHash.indexOf(":") + 1);
        // Salt the hash and base64 encode it
        String saltedHash = Base64.encodeBase64URLSafeString(DigestUtils.sha512(hashValue + salt));

        // For stored "hashV1:abc:XYZ" the salt is "abc", taken between the first and last colon,
        // and the check passes only if Base64URL(SHA-512(computed + "abc")) equals "XYZ", compared
        // in constant time; URL-safe Base64 has no colons, so the last one always ends the salt.
        if (MessageDigest.isEqual(saltedHash.getBytes(StandardCharsets.UTF_8),
                storedSaltedHash.substring(storedSaltedHash.lastIndexOf(":") + 1).getBytes(StandardCharsets.UTF_8))) {
            return true;
        }

        return false;
    }
}
