/*
 * Builds a connection tester for a provider configuration, choosing by its type string and
 * returning empty when no tester exists for that type.
 */
package se.tortevio.esl.usermanagement.providers;

import java.util.Optional;

import org.springframework.stereotype.Service;

import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConnectionTester;

@Service
public class ConnectionTesterFactory {

    public Optional<ConnectionTester> create(final ProviderConfiguration configuration) {
        // Only "LDAP" yields a tester, and the cast assumes that type always comes from an
        // LdapConfiguration; a null type throws from the string switch.
        switch (configuration.getType()) {
            case "LDAP": {
                LdapConnectionTester ldapConnectionTester = new LdapConnectionTester();
                ldapConnectionTester.setConfiguration((LdapConfiguration) configuration);
                return Optional.of(ldapConnectionTester);
            }
        }
        return Optional.empty();
    }

}
