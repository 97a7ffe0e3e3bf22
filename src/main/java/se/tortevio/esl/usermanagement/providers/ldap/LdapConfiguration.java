/*
 * Holds LDAP connection settings, with Lombok generating accessors and constructors and Jackson
 * ignoring unknown JSON properties; its type is fixed as "LDAP", which the factory matches.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.esl.usermanagement.providers.ProviderConfiguration;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapConfiguration extends ProviderConfiguration {

    private Long id;
    private String userPrefix;
    private String groupPrefix;
    private String bindDn;
    private String password;
    private String serverUrl;
    /**
     * Matched case-insensitively against the text after '@' in usernames, and appended to account
     * names built from directory entries.
     */
    private String domain;

    @Override
    public String getType() {
        return "LDAP";
    }
}
