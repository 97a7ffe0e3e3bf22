/*
 * Runs one statistics submission against a local mailbox server and checks what both sides
 * recorded. The Spring context is booted first, then the statistics parameters are pointed at the
 * mailbox, and only then is the submission triggered. Afterwards the test checks three things:
 * both submit timestamps moved past the start time, exactly one file reached the mailbox folder,
 * and that file's serverId equals STORE_UUID. The finally block stops the mailbox and clears the
 * enabled flag even when an assertion fails.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.log.LogService;
import se.tortevio.statistics.StatisticsServiceInternal;
import se.tortevio.stubs.servers.StatisticsMailboxStandIn;

/**
 * Boots the server as BootStrapIT does and lets the statistics submission of the system purge run
 * with statistics on and no submission yet: the statistics reach the mailbox stand-in encrypted
 * and signed with the shipped key pair, the mailbox reads them and answers OK, and the server
 * records the successful submission.
 */
public class StatisticsSubmissionIT {

	@Test
	public void thePurgeSendsTheStatisticsToTheMailbox() throws Exception {
		new LogService().initialize();
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AppConfig.class);
		PricerApplicationContextHolder.setContext(ctx);
		ctx.getBean(BootStrap.class).bootStrapServer();
		SystemParameterInternal parameters = ctx.getBean(SystemParameterInternal.class);
		// Port 0 lets the mailbox take any free port, read back by getPort below. Received files
		// go to a new temporary folder, so listFiles sees only this run's submission.
		StatisticsMailboxStandIn mailbox = new StatisticsMailboxStandIn(0, new File("src/main/resources/r3server.key.der"),
				new File("src/main/resources/publicStatistics.crt.der"), Files.createTempDirectory("statistics").toFile());
		mailbox.start();
		try {
			parameters.update(SystemParameters.STATISTICS_ENABLED, "true");
			parameters.update(SystemParameters.STATISTICS_MAILBOX_SERVER, "127.0.0.1:" + mailbox.getPort());
			// A last-submit time of zero puts the previous submission as far back as possible, so
			// sendStatisticsIfNeeded finds a submission due.
			parameters.update(SystemParameters.STATISTICS_LAST_SUBMIT, "0");
			// Taken before the call, so any timestamp the submission records during it is at least
			// this value.
			long start = System.currentTimeMillis();

			ctx.getBean(StatisticsServiceInternal.class).sendStatisticsIfNeeded();

			assertTrue(parameters.getLong(SystemParameters.STATISTICS_LAST_SUCCESSFUL_SUBMIT) >= start);
			assertTrue(parameters.getLong(SystemParameters.STATISTICS_LAST_SUBMIT) >= start);
			File[] received = mailbox.getFolder().listFiles();
			assertEquals(1, received.length);
			JsonNode statistics = new ObjectMapper().readTree(received[0]);
			// The decrypted file is JSON, and its serverId ties it to this server's STORE_UUID.
			assertEquals(parameters.getString(SystemParameters.STORE_UUID), statistics.path("serverId").asText());
		} finally {
			mailbox.stop();
			parameters.update(SystemParameters.STATISTICS_ENABLED, "false");
		}
	}
}
