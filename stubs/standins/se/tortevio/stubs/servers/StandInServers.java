// Stand-in for the outside servers the store server calls: the cloud (customer access server), the central manager, the statistics mailbox and the licence server (see README).
package se.tortevio.stubs.servers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Starts the four stand-ins, each on its own port of 127.0.0.1, with what they receive kept under
 * one folder. Arguments are name=value: cloud, cm-http, cm-https, statistics and licence give the
 * ports; dir the folder; statistics-key and statistics-public the key pair of the statistics
 * submission. Each runs on a Jetty server of its own (the JDK's HTTP server is taken over by the
 * store server's Jetty where both share a JVM); the helpers below read what the store server's
 * HTTP clients send.
 */
public class StandInServers {

    public static void main(String[] args) throws Exception {
        Map<String, String> arguments = new HashMap<>();
        for (String arg : args) {
            String[] nameAndValue = arg.split("=", 2);
            arguments.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
        }
        File dir = new File(arguments.getOrDefault("dir", "target/standin-servers"));
        new CloudStandIn(port(arguments, "cloud", 8090), new File(dir, "cloud")).start();
        new CentralManagerStandIn(port(arguments, "cm-http", 8091), port(arguments, "cm-https", 8443),
                new File(dir, "central-manager")).start();
        new StatisticsMailboxStandIn(port(arguments, "statistics", 8092),
                new File(arguments.getOrDefault("statistics-key", "src/main/resources/r3server.key.der")),
                new File(arguments.getOrDefault("statistics-public", "src/main/resources/publicStatistics.crt.der")),
                new File(dir, "statistics")).start();
        new LicenseServerStandIn(port(arguments, "licence", 8093)).start();
        System.out.println("Stand-in servers running, data in " + dir.getAbsolutePath());
    }

    private static int port(Map<String, String> arguments, String name, int defaultPort) {
        return Integer.parseInt(arguments.getOrDefault(name, Integer.toString(defaultPort)));
    }

    /** Answers one request. */
    interface Exchange {
        void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    /**
     * Starts a server on the port of 127.0.0.1 (0: a free one), over TLS when ssl is given, that
     * hands every request to the exchange.
     */
    static Server serve(int port, SslContextFactory.Server ssl, Exchange exchange) throws Exception {
        Server server = new Server();
        HttpConfiguration configuration = new HttpConfiguration();
        ServerConnector connector;
        if (ssl == null) {
            connector = new ServerConnector(server, new HttpConnectionFactory(configuration));
        } else {
            configuration.addCustomizer(new SecureRequestCustomizer());
            connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(configuration));
        }
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                // Marking the request handled keeps Jetty from answering it again with its own
                // 404.
                baseRequest.setHandled(true);
                try {
                    exchange.handle(request, response);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    sendText(response, 500, e.toString());
                }
            }
        });
        server.start();
        return server;
    }

    static int port(Server server) {
        // Reads the bound port from the first connector, so a server started on port 0 reports the
        // free port it got.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The request body, unzipped when the client sent it gzip encoded. */
    static byte[] body(HttpServletRequest request) throws IOException {
        InputStream in = request.getInputStream();
        if ("gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return IOUtils.toByteArray(in);
    }

    /** The text of the named part of a multipart/form-data body, or null when there is none. */
    static String formField(HttpServletRequest request, String name) throws IOException {
        try {
            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body(request), request.getContentType()));
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                String disposition = part.getHeader("Content-Disposition")[0];
                if (name.equals(new ContentDisposition(disposition).getParameter("name"))) {
                    String charset = new ContentType(part.getContentType()).getParameter("charset");
                    return new String(IOUtils.toByteArray(part.getInputStream()),
                            charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
                }
            }
            return null;
        } catch (MessagingException e) {
            throw new IOException("Not a multipart form: " + e.getMessage(), e);
        }
    }

    /** The user name and password of a Basic Authorization header, or null when there is none. */
    static String[] basicCredentials(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        // Without a colon the whole decoded text is the user name and the password is empty.
        return colon < 0 ? new String[] { decoded, "" } : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IOUtils.toByteArray(in);
        }
    }

    static void send(HttpServletResponse response, int status, String contentType, byte[] body) throws IOException {
        response.setStatus(status);
        if (contentType != null) {
            response.setContentType(contentType);
        }
        response.setContentLength(body.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(body);
        }
    }

    static void sendText(HttpServletResponse response, int status, String text) throws IOException {
        send(response, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
