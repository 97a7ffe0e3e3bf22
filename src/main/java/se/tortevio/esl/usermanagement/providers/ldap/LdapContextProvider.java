/*
 * Builds JNDI LDAP contexts from the shared configuration field, which must be set before any
 * call. getContext() binds with the configured bind DN and password through the two-argument form.
 * That form fills a fresh environment for simple authentication with referrals followed. getCookie
 * reads the paging response control after a search, so a caller can keep requesting pages until it
 * returns null.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsResponseControl;

import lombok.Getter;
import lombok.Setter;

/**
 * Opens directory connections for one LDAP configuration, bound either as the configured bind DN
 * or as a given user.
 */
public abstract class LdapContextProvider {

    @Getter
    @Setter
    protected LdapConfiguration configuration;

    protected LdapContext getContext() throws NamingException {
        return getContext(configuration.getBindDn(), configuration.getPassword());
    }

    protected LdapContext getContext(String principal, String password) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        // Uses the JDK's built-in LDAP provider. Simple authentication sends the principal and
        // password as given, and a new context is opened on every call.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, configuration.getServerUrl());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.REFERRAL, "follow");
        return new InitialLdapContext(env, null);
    }

    /**
     * Returns the cookie of the paged results the last search answered with, or null when that
     * was the last page.
     */
    protected byte[] getCookie(LdapContext context, byte[] cookie) throws NamingException {
        Control[] controls = context.getResponseControls();
        if (controls != null) {
            for (Control control : controls) {
                if (control instanceof PagedResultsResponseControl) {
                    byte[] next = ((PagedResultsResponseControl) control).getCookie();
                    // Returns at the first paging control found. An empty cookie is mapped to null
                    // as well, so callers need to test only for null to stop paging.
                    return next == null || next.length == 0 ? null : next;
                }
            }
        }
        return null;
    }
}
