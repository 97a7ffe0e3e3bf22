/*
 * Creates new password hashes and tells whether a stored hash already uses its format.
 */
package se.tortevio.esl.usermanagement.providers.local;

public interface PasswordHashEncoder {
    String encodePassword(String username, String plainTextPassword);
    boolean isCompatible(String passwordHash);
}
