/*
 * Manages stored login domain configurations and tests provider connections.
 */
package se.tortevio.esl.usermanagement;

import java.util.List;

import se.tortevio.esl.usermanagement.providers.ConnectionStatus;
import se.tortevio.esl.usermanagement.providers.ProviderConfiguration;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;

public interface DomainConfigurationService {

    /**
     * Type tags. The implementation writes LDAP into the type column of every configuration row it
     * stores.
     */
    String LDAP = "LDAP";
    String LOCAL = "LOCAL";

    List<ProviderConfiguration> getAllDomainConfigurations();

    ProviderConfiguration getDomainConfiguration(Long id);

    LdapConfiguration createLdapDomainConfiguration(LdapConfiguration configuration);

    LdapConfiguration updateLdapDomainConfiguration(LdapConfiguration configuration);

    void deleteDomainConfiguration(Long id);

    ConnectionStatus testConnection(ProviderConfiguration configuration);
}
