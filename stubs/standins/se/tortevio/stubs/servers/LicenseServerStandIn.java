// Stand-in for the licence server named by the system parameter LICENSE_SERVER (see README).
package se.tortevio.stubs.servers;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;

/**
 * Plays the licence server on a port of 127.0.0.1. It issues no licence: every store licence
 * request is refused.
 */
public class LicenseServerStandIn {

    /**
     * Drains each request body, then answers 403 whatever the path or method.
     */
    private final int port;

    public LicenseServerStandIn(int port) {
        this.port = port;
    }

    public void start() throws Exception {
        Server server = StandInServers.serve(port, null, this::refuse);
        System.out.println("Licence server stand-in on http://127.0.0.1:" + StandInServers.port(server));
    }

    private void refuse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StandInServers.body(request);
        System.out.println("Licence server: " + request.getMethod() + " " + request.getRequestURI() + " refused");
        StandInServers.sendText(response, 403, "No licence is issued here");
    }
}
