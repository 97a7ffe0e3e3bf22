/*
 * Sends a single email carrying the configured subject and body text plus one file attachment. The
 * recipients are the caller's addresses followed by an administrator list, both taken as comma- or
 * semicolon-separated strings. SMTP host, port, sender, credentials and the debug flag all come
 * from SystemParameterInternal on each call. When authentication is configured, the inner
 * Authenticator supplies the stored username and password. Any failure is logged rather than
 * thrown, so callers get no signal that sending failed.
 */
package se.tortevio.report;

import com.google.common.base.Strings;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

@Service
public class EmailClient {
	private static final Logger log = LogManager.getLogger(EmailClient.class);
	private final SystemParameterInternal systemParameters;
	
	@Autowired
	public EmailClient(SystemParameterInternal systemParameters) {
		this.systemParameters = systemParameters;
	}
	
	public void sendEmail(String toMail, String attachmentPath) {
		List<String> recipients = new ArrayList<String>();
		if (!Strings.isNullOrEmpty(toMail)) {
			recipients.addAll(Arrays.asList(StringUtils.split(toMail, ",;")));
		}
		String adminRecepients= systemParameters.getString(SystemParameters.EMAIL_RECIPIENT);
		if (!Strings.isNullOrEmpty(adminRecepients)) {
			recipients.addAll(Arrays.asList(StringUtils.split(adminRecepients, ",;")));
		}

		try {
			Security.addProvider(Security.getProvider("SunJSSE"));
			Properties props = new Properties();
			props.put("mail.smtp.host", systemParameters.getString(SystemParameters.EMAIL_SMTP_HOST));
			props.put("mail.smtp.port", systemParameters.getInt(SystemParameters.EMAIL_SMTP_PORT));
			// STARTTLS is used when the server offers it and is required when authenticating;
			// otherwise the session continues in plain text.
			props.put("mail.smtp.starttls.enable", "true");

			Session session;
			// With authentication on, STARTTLS becomes required, so the credentials are not sent
			// over an unencrypted connection. The session then gets them from AutentCorreo.
			if (systemParameters.getBoolean(SystemParameters.EMAIL_SMTP_AUTHENTICATE)) {
				props.put("mail.smtp.auth", "true");
				props.put("mail.smtp.starttls.required", "true");
				session = Session.getInstance(props, new AutentCorreo(systemParameters.getString(SystemParameters.EMAIL_SMTP_USERNAME),
						systemParameters.getString(SystemParameters.EMAIL_SMTP_PASSWORD)));
			} else {
				session = Session.getInstance(props);
			}
			session.setDebug(systemParameters.getBoolean(SystemParameters.EMAIL_DEBUG_MODE));
			final Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(systemParameters.getString(SystemParameters.EMAIL_SENDER)));
            String stringArray[] = recipients.toArray(new String[0]);	
            InternetAddress[] toArray = new InternetAddress[stringArray.length];
            // Each address is parsed separately. One malformed entry throws, which aborts the
            // whole send and reaches only the log.
            for(int i = 0; i < stringArray.length; i++){
                toArray[i] = new InternetAddress(stringArray[i]);
                 }
            msg.setRecipients(Message.RecipientType.TO, toArray);

			msg.setSubject(systemParameters.getString(SystemParameters.EMAIL_SUBJECT));
			BodyPart texto = new MimeBodyPart();
			texto.setText(systemParameters.getString(SystemParameters.EMAIL_MESSAGE));

			Multipart multiParte = new MimeMultipart();
			multiParte.addBodyPart(texto);
			BodyPart adjunto = new MimeBodyPart();
			FileDataSource source = new FileDataSource(attachmentPath);
			adjunto.setDataHandler(new DataHandler(source));
			// The attachment name is the text after the last platform separator, so
			// "/tmp/out/report.pdf" becomes "report.pdf" on Unix. If there is no separator,
			// lastIndexOf gives -1, the start index becomes 0, and the whole path is used.
			adjunto.setFileName(attachmentPath.substring((attachmentPath.lastIndexOf(File.separator) + 1), attachmentPath.length()));

			multiParte.addBodyPart(adjunto);
			msg.setContent(multiParte);
			Transport.send(msg);
		} catch (Exception e) {
			// The exception is concatenated into the message, so only its toString is logged and
			// the stack trace is lost.
			log.error("E30272 : Exception in sending mail" + e);
		}
	}

	/**
	 * Returns the same fixed credentials to every authentication request from the session.
	 */
	private class AutentCorreo extends Authenticator {
		private PasswordAuthentication authentication;

		public AutentCorreo(String user, String password) {
			authentication = new PasswordAuthentication(user, password);
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return authentication;
		}
	}
}
