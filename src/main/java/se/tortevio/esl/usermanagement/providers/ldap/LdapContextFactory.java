package se.tortevio.esl.usermanagement.providers.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

public interface LdapContextFactory {

    /**
     * Builds a context from JNDI environment entries; any failure surfaces as NamingException.
     */
    LdapContext createContext(final Hashtable<String, String> environment) throws NamingException;

}
