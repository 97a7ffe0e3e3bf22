/*
 * Checks an LDAP configuration in three ordered steps: open a context, search under the user
 * prefix, then search under the group prefix. The first step that throws decides the reported
 * status, so a bad connection hides any prefix problem.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.usermanagement.providers.ConnectionStatus;
import se.tortevio.esl.usermanagement.providers.ConnectionTester;

public class LdapConnectionTester extends LdapContextProvider implements ConnectionTester {

    private static final Logger log = LogManager.getLogger(LdapConnectionTester.class);

    @Override
    public ConnectionStatus testConnection() {
        DirContext context;
        // Any failure to open the context counts as a connection error, and neither prefix is
        // tried.
        try {
            context = getContext();
        } catch (NamingException e) {
            log.debug("L45456 : Connection to LDAP server failed.", e);
            return ConnectionStatus.CONNECTION_ERROR;
        }
        try {
            // Only whether the search throws matters; its results are ignored, so an existing base
            // with no matching entries still passes.
            context.search(configuration.getUserPrefix(), new BasicAttributes("objectClass", "group"));
        } catch (NamingException e) {
            log.debug("L45457 : Invalid user prefix,", e);
            return ConnectionStatus.UNKNOWN_USER_PREFIX;
        }
        try {
            context.search(configuration.getGroupPrefix(), new BasicAttributes("objectClass", "group"));
        } catch (NamingException e) {
            log.debug("L45465 : Invalid group prefix,", e);
            return ConnectionStatus.UNKNOWN_GROUP_PREFIX;
        }
        return ConnectionStatus.SUCCESS;
    }

}
