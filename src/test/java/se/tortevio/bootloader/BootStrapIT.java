/*
 * Boots a full server in-process and checks that the SOAP endpoints of APIs the licence lacks are
 * absent. It also lets other ITs reach the 5.0 API object that BootStrap holds but publishes only
 * under a licence.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.log.LogService;

/**
 * Starts the server in normal mode as Server.main does, on the MariaDB named in
 * config/DatabaseConfiguration.xml. It runs from the built jar, whose manifest holds the server's
 * version.
 */
public class BootStrapIT {

	/**
	 * The SOAP server answers, and as the default licence holds neither partner API feature it
	 * publishes neither the 4.7 nor the 5.0 API.
	 */
	@Test
	public void normalModeBootsAndTheSoapServerKeepsUnlicensedApisUnpublished() throws Exception {
		// The same order as every IT here: logging, then the Spring context, then the context
		// holder, then the boot.
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);

		ctx.getBean(BootStrap.class).bootStrapServer();

		LicenseServiceInternal license = ctx.getBean(LicenseServiceInternal.class);
		assertFalse(license.hasFeature(LicenseFeature.FEATURE_PARTNER_API_4_7));
		assertFalse(license.hasFeature(LicenseFeature.FEATURE_PARTNER_API_5_0));
		// The SOAP port comes from the stored system parameter, so the check follows whatever port
		// the database holds.
		int port = ctx.getBean(SystemParameterInternal.class).getInt(SystemParameters.API_PORT_WEBSERVICES);
		for (String path : new String[] { "/pricer_4_7", "/pricer_5_0" }) {
			HttpURLConnection wsdl = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path + "?wsdl").openConnection();
			// The path is the assertion message, so a failure names the endpoint that answered.
			assertEquals(path, HttpURLConnection.HTTP_NOT_FOUND, wsdl.getResponseCode());
		}
	}

	/**
	 * The 5.0 API object that BootStrap builds and publishes only under a partner-API licence
	 * feature: the ITs call it one step behind that check.
	 */
	static PricerPublicAPI_5_0 publicApi50(BootStrap bootStrap) throws ReflectiveOperationException {
		// The field is looked up by its name. If it is renamed in BootStrap, every IT calling this
		// fails with NoSuchFieldException. setAccessible lets the read pass whatever access the
		// field has.
		Field apiField = BootStrap.class.getDeclaredField("pricerPublicAPI_5_0");
		apiField.setAccessible(true);
		return (PricerPublicAPI_5_0) apiField.get(bootStrap);
	}
}
