package se.tortevio.log;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SMSAppenderTest {

	/**
	 * A mail server without authentication is configured by leaving the attribute out.
	 */
	@Test
	public void anAppenderWithoutTheAuthenticationAttributeIsCreated() {
		assertNotNull(SMSAppender.createAppender("SMS", null, null, "api", "user", "secret", "sms@example.com", "4670000000",
				"localhost", "server", "secret", "server@example.com", null, "Server", 160));
	}
}
