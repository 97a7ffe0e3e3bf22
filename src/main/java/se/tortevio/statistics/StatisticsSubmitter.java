/*
 * Sends the statistics JSON to a mailbox server; StatisticsServiceImpl treats a returned "OK" as
 * accepted.
 */
package se.tortevio.statistics;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

public interface StatisticsSubmitter {

	String submit(String statisticsMailBox, String jsonInString) throws IOException, GeneralSecurityException, URISyntaxException;

}
