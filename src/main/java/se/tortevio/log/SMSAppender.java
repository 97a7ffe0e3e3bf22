package se.tortevio.log;

import java.io.Serializable;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j 2 appender that turns each accepted event into an e-mail to an SMS mail gateway. The
 * gateway credentials, the target number and the text all go in the mail body.
 */
@Plugin(name = "SMSAppender", category = "Core", elementType = "appender", printObject = true)
public final class SMSAppender extends AbstractAppender {

	/**
	 * Holds only the most recent event and is used to suppress an immediate repeat. A message that
	 * recurs after a different one is sent again.
	 */
	private LogEvent prevoiusloggingEvent;

	private final java.util.Properties properties = new java.util.Properties();

	private String smtpHost;// SMTP HOST
	private String smtpUser;// SMTP User Name
	private String smtpPassword;// SMTP Password
	private String smtpMailFrom;
	private String toNumber;// Number to which SMS has to be sent (Cell Number)


	private String clickatellApiId;// API Id provided by Clickatell.
	private String clickatellUsername;// Username provided by Clickatell.
	private String clickatellPassword;// Password for the user.
	private String clickatellMailTo;// Clickatell mail gateway address
	private String messageFrom;
	private String authentication;// Is Authentication required?
	private int messageLength = 0;// Length of the text to be sent.

	private Session session;


	/**
	 * Constructor of the class.
	 *
	 * @param name
	 * @param filter
	 * @param layout
	 * @param ignoreExceptions
	 */
	public SMSAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions, String smtpHost, String smtpUser, String smtpPassword, String smtpMailFrom, String toNumber, String clickatellApiId, String clickatellUsername, String clickatellPassword, String clickatellMailTo, String messageFrom, String authentication, int messageLength) {
		// The checks below only report blank values to the error handler, so the appender is still
		// built. A null value makes trim() throw NullPointerException.
		super(name, filter, layout, ignoreExceptions);
		this.smtpHost = smtpHost;
		this.smtpUser = smtpUser;
		this.smtpPassword = smtpPassword;
		this.smtpMailFrom = smtpMailFrom;
		this.toNumber = toNumber;
		this.clickatellApiId = clickatellApiId;
		this.clickatellUsername = clickatellUsername;
		this.clickatellPassword = clickatellPassword;
		this.clickatellMailTo = clickatellMailTo;
		this.messageFrom = messageFrom;
		this.authentication = authentication;
		this.messageLength = messageLength;
		validateParameters();
		initializeParameters();
	}


	/**
	 * Initializing the parameter values.
	 */
	private void initializeParameters() {
		properties.put("mail.smtp.host", smtpHost);
		session = Session.getInstance(properties);

		// SMTP authentication is on only when the value is "true", in any case. Any other value
		// means no authentication, and so does a missing value.
		if ("true".equalsIgnoreCase(authentication)) {
			properties.put("mail.smtp.auth", "true");
		} else {
			properties.put("mail.smtp.auth", "false");
		}
		session.setDebug(false);
	}


	/**
	 * Validating the Appender Configurator parameters.
	 */
	private void validateParameters() {

		// Each blank value is reported and checking goes on. messageFrom and messageLength are
		// never checked.
		if (smtpHost.trim().length() == 0) {
			getHandler().error("Problem in the SMTP HOST: ");
		}

		if (smtpMailFrom.trim().length() == 0) {
			getHandler().error("Problem in the SMTP Mail From Address: ");
		}

		if (smtpUser.trim().length() == 0) {
			getHandler().error("Problem in the SMTP User: ");
		}

		if (smtpPassword.trim().length() == 0) {
			getHandler().error("Problem in the SMTP Password: ");
		}


		if (toNumber.trim().length() == 0) {
			getHandler().error("Problem in the Number: ");
		}

		if (clickatellApiId.trim().length() == 0) {
			getHandler().error("Problem in Clickatell API ID: ");
		}

		if (clickatellUsername.trim().length() == 0) {
			getHandler().error("Problem in Clickatell Username: ");
		}

		if (clickatellPassword.trim().length() == 0) {
			getHandler().error("Problem in Clickatell Password: ");
		}

		if (clickatellMailTo.trim().length() == 0) {
			getHandler().error("Problem in Clickatell Mail to: ");
		}
	}


	/**
	 * Format and publish the LoggingEvent.
	 *
	 * @param loggingEvent
	 */
	@Override
	public void append(LogEvent loggingEvent) {
		// The first event is always sent. Later events are sent only when their text differs,
		// ignoring case, from the previous event's text.
		if (prevoiusloggingEvent != null) {
			if (validateMessage(loggingEvent)) {
				sendSMS(loggingEvent);
			}
		} else {
			sendSMS(loggingEvent);
		}
		// Recorded even when the event was suppressed, so a run of identical messages yields a
		// single SMS.
		prevoiusloggingEvent = loggingEvent;
	}

	/**
	 * sends the SMS
	 * @param loggingEvent
	 */
	private void sendSMS(LogEvent loggingEvent) {
		try {
			Message message = new MimeMessage(session);
			// The sender shows the display name "sysalert"; the only recipient is the gateway mail
			// address.
			message.setFrom(new InternetAddress(smtpMailFrom, "sysalert"));
			InternetAddress to = new InternetAddress(clickatellMailTo);
			message.setRecipient(Message.RecipientType.TO, to);
			message.setText(getMessageBody(loggingEvent.getMessage().getFormattedMessage()));
	 
			// Authentication uses the same "true" test as initializeParameters. With it, the
			// transport connects explicitly with the configured user and password; without it,
			// Transport.send relies on the session properties.
			if (authentication.equalsIgnoreCase("true")) {
				Transport transport = session.getTransport("smtp");
				transport.connect(smtpHost, smtpUser, smtpPassword);
				transport.sendMessage(message, new Address[] { to });
			} else {
				Transport.send(message);
			}
		} catch (Exception ex) {
			// Sending failures are ignored
		}
	}


	/**
	 * Formats the Text Message.
	 *
	 * @param message
	 * @return String
	 */
	private String deriveTextMessage(String message) {
		// With a positive messageLength, longer messages keep messageLength - 1 characters. For
		// example, a limit of 10 and a 15-character message gives 9 characters.
		if (messageLength > 0 && message.length() > messageLength) {
			return message.substring(0, messageLength - 1);
		} else {
			return message;
		}
	}


	/**
	 * Return the message body to be sent.
	 *
	 * @return String text message
	 * @params message
	 */
	private String getMessageBody(String message) {
		// The body is one "key:value" field per line for the gateway, with the text field last.
		StringBuilder messageBody = new StringBuilder();
		messageBody.append("api_id:").append(clickatellApiId).append("\n");
		messageBody.append("user:").append(clickatellUsername).append("\n");
		messageBody.append("password:").append(clickatellPassword).append("\n");
		messageBody.append("to:").append(toNumber).append("\n");

		// The from field and req_feat:16 are added together, and only when messageFrom is
		// configured.
		if (messageFrom != null) {
			messageBody.append("from:").append(messageFrom).append("\n");
			messageBody.append("req_feat:16\n");
		}

		messageBody.append("text:").append(formatMessage(message)).append("\n");

		return messageBody.toString();
	}

	/**
	 * Validates the message.
	 *
	 * @param loggingEvent
	 * @return boolean
	 */
	private boolean validateMessage(LogEvent loggingEvent) {
		// True when the new message text differs from the previous one, ignoring case.
		return !loggingEvent.getMessage().getFormattedMessage().equalsIgnoreCase(prevoiusloggingEvent.getMessage().getFormattedMessage());

	}

	/**
	 * Format the message for the SMS text limitation.
	 *
	 * @param message
	 * @return
	 */
	private String formatMessage(String message) {
		// Drops everything up to and including the first colon before the length cap is applied.
		// With no colon, indexOf gives -1 and the whole message is kept; for example, "DB: down"
		// becomes " down".
		return deriveTextMessage(message.substring(message.indexOf(":") + 1));
	}


	/**
	 * Called by Log4j from configuration attributes. A missing layout gets the default pattern
	 * layout, and ignoreExceptions is always true.
	 */
	@PluginFactory
	public static SMSAppender createAppender(@PluginAttribute("name") String name,
											 @PluginElement("Layout") Layout<? extends Serializable> layout,
											 @PluginElement("Filter") final Filter filter,
											 @PluginAttribute("clickatellApiId") String clickatellApiId,
											 @PluginAttribute("clickatellUsername") String clickatellUsername,
											 @PluginAttribute("clickatellPassword") String clickatellPassword,
											 @PluginAttribute("clickatellMailTo") String clickatellMailTo,
											 @PluginAttribute("toNumber") String toNumber,
											 @PluginAttribute("smtpHost") String smtpHost,
											 @PluginAttribute("smtpUser") String smtpUser,
											 @PluginAttribute("smtpPassword") String smtpPassword,
											 @PluginAttribute("smtpMailFrom") String smtpMailFrom,
											 @PluginAttribute("authentication") String authentication,
											 @PluginAttribute("messageFrom") String messageFrom,
											 @PluginAttribute("messageLength") int messageLength) {
		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}
		return new SMSAppender(name, filter, layout, true, smtpHost, smtpUser, smtpPassword, smtpMailFrom, toNumber, clickatellApiId, clickatellUsername, clickatellPassword, clickatellMailTo, messageFrom, authentication, messageLength);
	}
}
