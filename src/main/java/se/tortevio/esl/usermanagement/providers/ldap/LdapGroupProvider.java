/*
 * Lists every directory group under the configured group prefix, reading results page by page with
 * the LDAP paged-results control and mapping each entry to an ExternalGroup of its full DN and
 * name. Any naming or I/O failure is logged and yields an empty list, so callers cannot tell a
 * failed connection from a directory with no groups.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.providers.ExternalGroupProvider;

public class LdapGroupProvider extends LdapContextProvider implements ExternalGroupProvider {

    private static final Logger log = LogManager.getLogger(LdapGroupProvider.class);

    @Override
    public List<ExternalGroup> findAll() {
        try {
            LdapContext context = getContext();

            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            byte[] cookie = null;
            // The first request asks for pages of 500 without marking the control critical; later
            // requests echo the server's cookie and mark it critical.
            context.setRequestControls(new Control[]{new PagedResultsControl(500, false)});
            List<ExternalGroup> result = new ArrayList<>();
            do {
                NamingEnumeration<SearchResult> searchResults = context.search(configuration.getGroupPrefix(), "(objectClass=group)", searchControls);
                result.addAll(getGroups(searchResults));
                searchResults.close();
                // The loop runs again while the returned cookie is non-null, so a null cookie ends
                // it after the last page.
                cookie = getCookie(context, cookie);

                context.setRequestControls(new Control[]{new PagedResultsControl(500, cookie, Control.CRITICAL)});
            } while ((cookie != null));

            context.close();
            return result;
        } catch (NamingException | IOException e) {
            log.error("L45437 : Failed to contact LDAP server.", e);
            return new ArrayList<>();
        }
    }

    private List<ExternalGroup> getGroups(NamingEnumeration<SearchResult> searchResults) throws NamingException {
        List<ExternalGroup> groups = new ArrayList<>();
        while (searchResults.hasMore()) {
            SearchResult searchResult = searchResults.next();
            // The full DN serves as the group's identifier.
            String internalId = searchResult.getNameInNamespace();
            // The name attribute is read without a null check, so each group entry must carry it.
            String name = (String) searchResult.getAttributes().get("name").get();
            groups.add(new ExternalGroup(internalId, name));
        }
        return groups;
    }

}
