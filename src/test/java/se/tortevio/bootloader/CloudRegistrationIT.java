/*
 * Boots a full server and drives cloud registration through the CloudApiService from
 * PublicServices, against a CloudStandIn on loopback. It first sets a malformed address and
 * expects the fixed error. It then points CUSTOMER_ACCESS_SERVER at CloudStandIn and checks that
 * ping fails before registration and succeeds after it. It also checks the stored
 * registration.json.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.cloud.CloudApiService;
import se.tortevio.esl.cloud.ServerRegistrationResponse;
import se.tortevio.log.LogService;
import se.tortevio.stubs.servers.CloudStandIn;
import se.tortevio.webcontainer.PublicServices;

/**
 * Boots the server as BootStrapIT does and registers the store with the cloud stand-in as the web
 * applications do through PublicServices: the registration code goes out only after the cloud's
 * Basic challenge, and from then on the store's ping is answered. A cloud address that is no URL
 * ends in the code's own error.
 */
public class CloudRegistrationIT {

	@Test
	public void theStoreRegistersAfterTheBasicChallengeAndThenPings() throws Exception {
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		ctx.getBean(BootStrap.class).bootStrapServer();
		SystemParameterInternal parameters = ctx.getBean(SystemParameterInternal.class);
		CloudApiService cloudApi = ctx.getBean(PublicServices.class).getCloudApiService();
		// CloudStandIn writes what it receives under this folder, in a subfolder per store uuid.
		// Port 0 is passed and getPort reports the port it listens on.
		File folder = Files.createTempDirectory("cloud").toFile();
		CloudStandIn cloud = new CloudStandIn(0, folder);
		cloud.start();
		try {
			// The space makes the value no URL, so registerServer must end in
			// PricerCloudCommunicationException with its fixed message.
			parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, "cloud.example.invalid no url");
			try {
				cloudApi.registerServer("REG-CODE-1", "ItemName");
				fail("an address that is no URL is not called");
			} catch (PricerCloudCommunicationException e) {
				assertEquals("Error when communicating with cloud server.", e.getMessage());
			}

			parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, "http://127.0.0.1:" + cloud.getPort());
			// Before registration the store's ping gets "Connection failure", though the cloud
			// answers; the same call after registration gets "OK".
			assertEquals("Connection failure", cloudApi.pingServer());
			assertEquals(ServerRegistrationResponse.SUCCESS, cloudApi.registerServer("REG-CODE-1", "ItemName"));
			String storeUuid = parameters.getString(SystemParameters.STORE_UUID);
			// The store uuid is read after registration, and it names the folder the registration
			// landed in.
			JsonNode registration = new ObjectMapper().readTree(new File(new File(folder, storeUuid), "registration.json"));
			assertEquals("REG-CODE-1", registration.path("registrationCode").asText());
			assertEquals(parameters.getString(SystemParameters.STORE_NAME), registration.path("storeName").asText());
			assertEquals("OK", cloudApi.pingServer());
		} finally {
			cloud.stop();
			// Runs even when an assertion fails, so other ITs on the same database see the default
			// address again. The default is turned into a String because update takes one.
			parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, SystemParameters.CUSTOMER_ACCESS_SERVER.getDefaultValue().toString());
		}
	}
}
