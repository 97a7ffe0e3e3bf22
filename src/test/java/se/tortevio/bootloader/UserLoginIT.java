/*
 * Takes one new user through group permission, password login, login tokens, API keys and
 * disabling, all via PublicServices, after a full server boot. Token expiry is forced by
 * backdating the token row in the database. The API key is exercised through a
 * PricerPublicApiConnectorImpl_5_0 on a registry created by the test, where the test computes the
 * challenge answer itself. Each later step depends on the state the earlier ones left, so the
 * order of the statements matters.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.models.Permission;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.interfaces.rmi.PricerPublicApiConnectorImpl_5_0;
import se.tortevio.log.LogService;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does, then manages users as the web applications do, through
 * PublicServices: a user in a new group logs in by password and by login token (which expires),
 * gets an API key that answers the 5.0 connector's login challenge, and is disabled; with no LDAP
 * configuration there are no external groups.
 */
public class UserLoginIT {

	@Test
	public void userLogsInByPasswordTokenAndApiKeyUntilDisabled() throws Exception {
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		ctx.getBean(BootStrap.class).bootStrapServer();
		PublicServices services = ctx.getBean(PublicServices.class);
		UserService users = services.getUserService();

		// The user gets PAGE_SEARCH only through membership of this group, which the hasPermission
		// check below confirms.
		Group group = services.getGroupService().createGroup(new Group(null, "Staff",
				Collections.singletonList(Permission.PAGE_SEARCH), new ArrayList<>(), new ArrayList<>()));
		String name = "it" + System.currentTimeMillis();
		User user = new User(null, name, "It", null, null, null, "en", null, false, null, Collections.singletonList(group));
		user = users.createUser(user, "s3cret");
		assertTrue(users.getUser(name).get().hasPermission(Permission.PAGE_SEARCH));

		assertTrue(users.isAuthorized(name, "s3cret"));
		assertFalse(users.isAuthorized(name, "wrong"));

		String token = users.createLoginToken(name);
		// A login token is passed in place of the password with the loginToken: prefix.
		assertTrue(users.isAuthorized(name, "loginToken:" + token));
		try (Connection c = ctx.getBean(DataSource.class).getConnection();
				PreparedStatement st = c.prepareStatement("UPDATE um_user_login_token SET DATE_CREATED = ? WHERE TOKEN = ?")) {
			st.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis() - 61 * 60 * 1000L));
			st.setString(2, token);
			assertEquals(1, st.executeUpdate());
			assertFalse(users.isAuthorized(name, "loginToken:" + token));
			users.cleanupExpiredLoginTokens();
			// Running the same update again matches no row, which shows cleanupExpiredLoginTokens
			// deleted the token.
			assertEquals(0, st.executeUpdate());
		}

		// Port 0 creates the registry on an anonymous port, so it cannot clash with one already
		// running.
		Registry registry = LocateRegistry.createRegistry(0);
		PricerPublicApiConnectorImpl_5_0 connector = new PricerPublicApiConnectorImpl_5_0(null, registry);
		// The challenge is fetched before the key exists, and the answer below must be built from
		// this same challenge.
		String challenge = connector.getLoginChallenge(name);
		// A user without an API key is refused.
		assertNull(connector.getApiName(name, "no key"));
		String apiKey = users.createApiKey(name);
		assertTrue(users.testUserApiKey(user.getUsername(), apiKey));
		// Without its domain the name gets the default one, as when the key was stored.
		assertTrue(users.testUserApiKey(name, apiKey));
		// The answer is the Base64 SHA-256 of the challenge bytes followed by the API key bytes,
		// because update feeds the challenge and digest adds the key.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(challenge.getBytes(StandardCharsets.UTF_8));
		String answer = Base64.getEncoder().encodeToString(md.digest(apiKey.getBytes(StandardCharsets.UTF_8)));
		assertNull(connector.getApiName(name, "wrong"));
		String apiName = connector.getApiName(name, answer);
		// A correct answer binds an API object in the registry under the returned name.
		assertTrue(java.util.Arrays.asList(registry.list()).contains(apiName));

		user.setDisabled(true);
		users.updateUser(user);
		assertFalse(users.isAuthorized(name, "s3cret"));
		// The same correct answer is refused once the user is disabled.
		assertNull(connector.getApiName(name, answer));
		users.revokeApiKey(name);
		assertFalse(users.testUserApiKey(user.getUsername(), apiKey));
		assertTrue(services.getGroupService().getAllExternalGroups().isEmpty());
	}
}
