/*
 * Public contract for a store server's cloud link: checking registration, registering the server
 * with a name and email, requesting a store license and pinging the cloud.
 */
package se.tortevio.esl.cloud;

import java.io.IOException;
import java.net.URISyntaxException;

public interface CloudApiService {
    boolean isCloudRegistrationCompleted();

    ServerRegistrationResponse registerServer(String serverName, String email) throws IOException, URISyntaxException;

    String requestStoreLicense();

    String pingServer() throws IOException, URISyntaxException;
}
