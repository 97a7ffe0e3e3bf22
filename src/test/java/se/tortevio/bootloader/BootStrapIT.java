package se.tortevio.bootloader;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.log.LogService;

/**
 * Starts the server in normal mode as Server.main does, on the MariaDB named in
 * config/DatabaseConfiguration.xml. It runs from the built jar, whose manifest holds the server's
 * version.
 */
public class BootStrapIT {

	@Test
	public void normalModeContextBootsTheServerAndItsSoapServerListens() throws Exception {
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);

		ctx.getBean(BootStrap.class).bootStrapServer();

		int port = ctx.getBean(SystemParameterInternal.class).getInt(SystemParameters.API_PORT_WEBSERVICES);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			assertTrue(socket.isConnected());
		}
	}
}
