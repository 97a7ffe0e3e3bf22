/*
 * Checks a plain-text password against a stored hash, only for formats its isCompatible accepts.
 */
package se.tortevio.esl.usermanagement.providers.local;

public interface PasswordHashVerifier {
    boolean verifyPasswordHash(String username, String plainTextPassword, String passwordHash);
    boolean isCompatible(String passwordHash);
}
