/*
 * Builds a one-servlet pda.war in the war folder and boots the server with HTTPS_MODE set to
 * HTTP_AND_HTTPS. It then calls /pda/lookup over both ports, and the servlet answers true only if
 * its JNDI lookup yields the context's PublicServices bean. A shutdown hook restores the previous
 * HTTPS_MODE and removes the war even if the JVM exits during startup. The HTTPS client trusts
 * only the server's own web certificate.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.ssl.CryptographyService;
import se.tortevio.log.LogService;
import se.tortevio.webcontainer.PublicServices;

/**
 * Starts the server in HTTPS_MODE HTTP_AND_HTTPS with a tiny web application in the war folder,
 * and asks that application over HTTP and HTTPS for the PublicServices object the container binds
 * into its JNDI scope.
 */
public class WebContainerIT {

	/**
	 * The servlet of the test war. The container gives the server class path priority, so the war
	 * names this class and holds no classes of its own.
	 */
	public static class LookupServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			try {
				// The name matches the resource-env-ref that web.xml declares. The result is
				// compared by identity with the bean named PublicServices.
				Object bound = new InitialContext().lookup("java:comp/env/PublicServices");
				response.getWriter().print(bound == PricerApplicationContextHolder.getContext().getBean("PublicServices"));
			} catch (NamingException e) {
				throw new IOException(e);
			}
		}
	}

	@Test
	public void aWarInTheWarFolderIsServedOverHttpAndHttpsAndFindsPublicServicesInJndi() throws Exception {
		// The war's file name gives the /pda context path used in the URLs below.
		File war = R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.WAR_FILES, "pda.war");
		war.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(war))) {
			out.putNextEntry(new JarEntry("WEB-INF/web.xml"));
			// The web.xml maps LookupServlet to /lookup and declares the PublicServices reference
			// that the servlet looks up.
			out.write(("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet><servlet-name>lookup</servlet-name>"
					+ "<servlet-class>" + LookupServlet.class.getName() + "</servlet-class></servlet><servlet-mapping>"
					+ "<servlet-name>lookup</servlet-name><url-pattern>/lookup</url-pattern></servlet-mapping><resource-env-ref>"
					+ "<resource-env-ref-name>PublicServices</resource-env-ref-name><resource-env-ref-type>"
					+ PublicServices.class.getName() + "</resource-env-ref-type></resource-env-ref></web-app>").getBytes(StandardCharsets.UTF_8));
		}
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		SystemParameterInternal parameters = ctx.getBean(SystemParameterInternal.class);
		// Kept so the shutdown hook can put the mode back.
		String mode = parameters.getString(SystemParameters.HTTPS_MODE);
		// Undone at exit, as the web container ends the JVM when it cannot start.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			parameters.update(SystemParameters.HTTPS_MODE, mode);
			war.delete();
			war.getParentFile().delete();
		}));
		// This must be set before bootStrapServer, since the container is started during the boot.
		parameters.update(SystemParameters.HTTPS_MODE, "HTTP_AND_HTTPS");
		ctx.getBean(BootStrap.class).bootStrapServer();

		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store, which then holds only the server's web
		// certificate.
		trusted.load(null, null);
		trusted.setCertificateEntry("web", ctx.getBean(CryptographyService.class).getWebInstoreCertificate());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null key managers mean the client presents no certificate.
		tls.init(null, trust.getTrustManagers(), null);

		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ parameters.getInt(SystemParameters.WEB_APPLICATION_PORT) + "/pda/lookup").openConnection();
		HttpsURLConnection https = (HttpsURLConnection) new URL("https://127.0.0.1:"
				+ parameters.getInt(SystemParameters.WEB_APPLICATION_HTTPS_PORT) + "/pda/lookup").openConnection();
		https.setSSLSocketFactory(tls.getSocketFactory());
		// The generated certificate names *.vendor.example, not this address.
		https.setHostnameVerifier((host, session) -> true);
		for (HttpURLConnection connection : new HttpURLConnection[] { http, https }) {
			try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
				// The URL is the assertion message, so a failure shows which of the two
				// connections answered wrongly.
				assertEquals(connection.getURL().toString(), "true", body.next());
			}
		}
	}
}
