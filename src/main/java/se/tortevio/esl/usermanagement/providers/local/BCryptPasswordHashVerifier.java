/*
 * Creates and checks "hashV2:" password hashes by handing the Spring PasswordEncoder a string
 * built from the username, a fixed string and the password. It is both a verifier and the encoder,
 * so hashes it writes carry the prefix its isCompatible accepts.
 */
package se.tortevio.esl.usermanagement.providers.local;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class BCryptPasswordHashVerifier implements PasswordHashVerifier, PasswordHashEncoder {

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Override
    public String encodePassword(String username, String password) {
        String computedHashBase64 = getPasswordString(username, password);
        return "hashV2:" + this.passwordEncoder.encode(computedHashBase64);
    }

    @Override
    public boolean verifyPasswordHash(String username, String password, String passwordHashBCrypt) {
        // substring(7) drops the seven-character "hashV2:" prefix before matching, so only values
        // that passed isCompatible should arrive here; a shorter string throws.
        return this.passwordEncoder.matches(getPasswordString(username, password), passwordHashBCrypt.substring(7));
    }

    @Override
    public boolean isCompatible(String passwordHashAny) {
        return passwordHashAny.startsWith("hashV2:");
    }

    private String getPasswordString(String username, String password) {
        return username + "<PASSWORD_PEPPER>" + password;
    }

}
