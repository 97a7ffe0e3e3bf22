/*
 * Authenticates and looks up directory users for one configured domain, turning search hits into
 * LdapUser objects enriched with local groups and stored settings. Usernames take the form
 * account@domain: the part after '@' must match the configured domain ignoring case, and the part
 * before it is searched as samaccountname under the user prefix. authenticate, findByUsername and
 * findAllUsers all pass entries through getUsers, which reads the settings that updateUser writes
 * through the settings service. Spring beans are fetched from the static application context
 * holder at call time.
 */
package se.tortevio.esl.usermanagement.providers.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.InternalAuthenticationServiceException;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.models.LdapUser;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.esl.usermanagement.providers.LocalGroupProvider;
import se.tortevio.esl.usermanagement.providers.UserProvider;
import se.tortevio.jpa.entity.usermanagement.ExternalUserSettingsEntity;
import se.tortevio.jpa.repositories.usermanagement.ExternalUserSettingsRepository;

public class LdapUserProvider extends LdapContextProvider implements UserProvider {

    private static final Logger log = LogManager.getLogger(LdapUserProvider.class);

    @Override
    public Optional<User> authenticate(final String username, final String password) {
        // Empty credentials are rejected before any directory traffic.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return Optional.empty();
        }
        // For "user1@CORP" with configured domain "corp", the suffix "CORP" matches ignoring case
        // and csu becomes "user1".
        if (!configuration.getDomain().equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
            return Optional.empty();
        }
        String csu = username.substring(0, username.indexOf("@"));
        Optional<LdapUser> user;
        try {
            // The first lookup uses the provider's own context to find the entry; failing here is
            // an infrastructure error, so it throws InternalAuthenticationServiceException instead
            // of returning empty.
            DirContext context = getContext();
            user = getUserInternal(csu, context);
            context.close();
        } catch (NamingException e) {
            log.error("L45436 : Failed to get user from LDAP for domain " + configuration.getDomain());
            throw new InternalAuthenticationServiceException("Failed to get user from LDAP.", e);
        }
        // An unknown account yields empty without trying the password.
        if (!user.isPresent()) {
            return Optional.empty();
        }
        DirContext context;
        try {
            // The password is checked by opening a second context with the entry's cn; a
            // NamingException here means the login fails.
            context = getContext(user.get().getCn(), password);
        } catch (NamingException e) {
            // Only an invalid-credentials error triggers a retry with the full account@domain
            // username; any other failure, or a failed retry, yields empty.
            if (isLdapInvalidCredentials(e)) {
                try {
                    context = getContext(user.get().getUsername(), password);
                } catch (NamingException e1) {
                    log.debug("L46675 : NamingException: {}", e.getMessage(), e);
                    return Optional.empty();
                }
            } else {
                log.debug("L46674 : NamingException: {}", e.getMessage(), e);
                return Optional.empty();
            }
        }
        try {
            // The search is repeated under the user's own context and its result is discarded;
            // only a NamingException matters here, turning the login into empty.
            getUserInternal(csu, context);
            context.close();
        } catch (NamingException e) {
            log.debug("L46676 : NamingException: {}", e.getMessage(), e);
            return Optional.empty();
        }
        // The returned user is the one found by the first lookup.
        if (user.isPresent()) {
            return Optional.of(user.get());
        }
        return Optional.empty();
    }

    // Active Directory reports invalid credentials as LDAP error 49 with data code 52e
    protected boolean isLdapInvalidCredentials(NamingException e) {
        // Matching is on message text, so an AuthenticationException with code 49 but another data
        // code is not retried.
        return e instanceof AuthenticationException && e.getMessage().contains("49") && e.getMessage().contains("52e");
    }

    @Override
    public Optional<User> findByUsername(final String username) {
        // Same domain check as authenticate, but here lookup failures are logged and reported as
        // empty rather than thrown.
        if(!configuration.getDomain().equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
            return Optional.empty();
        }
        String csu = username.substring(0, username.indexOf("@"));
        Optional<LdapUser> user;
        try {
            DirContext context = getContext();
            user = getUserInternal(csu, context);
            context.close();
        } catch (NamingException e) {
            log.error("L45435 : Failed to load user from LDAP for domain " + configuration.getDomain(), e);
            return Optional.empty();
        }
        if (user.isPresent()) {
            return Optional.of(user.get());
        }
        return Optional.empty();
    }

    private Optional<LdapUser> getUserInternal(String csu, DirContext context) throws NamingException {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // The account name is passed as the argument for {0}, which JNDI encodes, so special
        // characters in it cannot change the filter.
        NamingEnumeration<SearchResult> searchResults = context.search(configuration.getUserPrefix(), "(samaccountname={0})", new Object[]{csu}, searchControls);

        List<User> users = getUsers(searchResults);
        searchResults.close();
        if (users.isEmpty()) {
            return Optional.empty();
        }
        // Only the first hit is used; the cast holds because getUsers builds LdapUser instances.
        return Optional.of((LdapUser) users.get(0));
    }

    @Override
    public List<User> findAllUsers() {
        try {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // Paging mirrors the group listing: 500 entries per page, driven by the cookie, with a
            // critical control after the first request.
            LdapContext ctx = getContext();

            byte[] cookie = null;
            ctx.setRequestControls(new Control[]{
                    new PagedResultsControl(500, false)});
            List<User> result = new ArrayList<>();
            do {
                NamingEnumeration<SearchResult> searchResults = ctx.search(configuration.getUserPrefix(), "(objectClass=user)", searchControls);
                result.addAll(getUsers(searchResults));

                searchResults.close();

                cookie = getCookie(ctx, cookie);

                ctx.setRequestControls(new Control[]{new PagedResultsControl(500, cookie, Control.CRITICAL)});
            } while ((cookie != null));
            ctx.close();
            return result;
        } catch (NamingException | IOException e) {
            log.error("L45433 : Failed to contact LDAP server for domain " + configuration.getDomain(), e);
            return new ArrayList<>();
        }
    }

    @Override
    public User updateUser(User user) {
        String username = user.getUsername();
        // Users of other domains are returned unchanged, and their stored settings are left alone.
        if(!configuration.getDomain().equalsIgnoreCase(username.substring(username.indexOf('@') + 1))) {
            return user;
        }
        ExternalUserSettingsService externalUserSettingsService = PricerApplicationContextHolder.getBean(ExternalUserSettingsService.class);
        // Settings are replaced by deleting and then inserting, as two separate service calls;
        // only language and start page are stored, and the user object is returned as passed.
        externalUserSettingsService.deleteByUsername(username);
        externalUserSettingsService.save(username, user.getLanguage(), user.getStartPage());
        return user;
    }

    private List<User> getUsers(NamingEnumeration<SearchResult> searchResults) throws NamingException {
        List<User> users = new ArrayList<>();
        // Both beans are looked up once per call and reused for every entry.
        LocalGroupProvider localGroupProvider = PricerApplicationContextHolder.getBean(LocalGroupProvider.class);
        ExternalUserSettingsRepository externalUserSettingsRepository = PricerApplicationContextHolder.getBean(ExternalUserSettingsRepository.class);
        while (searchResults.hasMore()) {
            SearchResult searchResult = searchResults.next();
            // cn, samaccountname and name are read without null checks, so each entry must carry
            // them; department, mail and telephoneNumber may be absent and become null.
            String internalId = (String) searchResult.getAttributes().get("cn").get();
            // The username is rebuilt with the configured domain, so samaccountname "user1" under
            // domain "corp" becomes "user1@corp", the form authenticate and findByUsername accept.
            String username = searchResult.getAttributes().get("samaccountname").get() + "@" + configuration.getDomain();
            String name = (String) searchResult.getAttributes().get("name").get();
            Attribute department = searchResult.getAttributes().get("department");
            String departmentValue = department == null ? null : (String) department.get();
            Attribute mail = searchResult.getAttributes().get("mail");
            String mailValue = mail == null ? null : (String) mail.get();
            Attribute phoneNumber = searchResult.getAttributes().get("telephoneNumber");
            String phoneNumberValue = phoneNumber == null ? null : (String) phoneNumber.get();
            // memberOf holds the DNs of the entry's groups and may have several values or be
            // absent.
            Attribute memberOf = searchResult.getAttributes().get("memberOf");
            List<String> groupIds = new ArrayList<>();
            if (memberOf != null) {
                NamingEnumeration<?> memberOfValues = memberOf.getAll();
                while (memberOfValues.hasMore()) {
                    groupIds.add((String) memberOfValues.next());
                }
            }
            // Each DN is mapped to the local groups linked to it, nulls are dropped, and the set
            // removes groups reached through more than one DN.
            Set<Group> groups = groupIds.stream()
                    .map(localGroupProvider::findLocalGroups)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // These defaults hold when no settings row exists or a stored value is null: language
            // "C" and no start page.
            String language = "C";
            String startPage = null;
            // Each entry costs one repository lookup, so a full listing makes one query per user.
            ExternalUserSettingsEntity externalUserSettingsEntity = externalUserSettingsRepository.findByUsername(username);
            if (externalUserSettingsEntity != null) {
                if (externalUserSettingsEntity.getLanguage() != null) {
                    language = externalUserSettingsEntity.getLanguage();
                }
                if (externalUserSettingsEntity.getStartPage() != null) {
                    startPage = externalUserSettingsEntity.getStartPage();
                }
            }

            users.add(new LdapUser(internalId, username, name, departmentValue, mailValue, phoneNumberValue, language, startPage, false, "", new ArrayList<>(groups)));
        }
        return users;
    }
}
