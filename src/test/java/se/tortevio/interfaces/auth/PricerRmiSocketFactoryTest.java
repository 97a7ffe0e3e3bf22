/*
 * Tests PricerRmiSocketFactory against a JKS key store that the JDK's keytool makes once per class
 * in a temporary folder. Port 0 asks the factory to pick from its configured list, skipping ports
 * already bound, and to serve SSL; a named port is bound as given without SSL. The tests hold a
 * plain ServerSocket open to make a port taken, and use freePort to find ones that are free.
 */
package se.tortevio.interfaces.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PricerRmiSocketFactoryTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File keyStore;

    @BeforeClass
    public static void createKeyStore() throws Exception {
        // The folder is a class rule, so the key store lives for every test of the class and is
        // removed after them.
        keyStore = new File(folder.getRoot(), "sslkey.jks");
        String password = "KEYSTORE_PASSWORD_PLACEHOLDER";
        // keytool from the running JRE's java.home makes an RSA 2048 key pair under alias
        // PricerKey, valid for one day, with the same password for store and key.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "PricerKey", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test",
                "-validity", "1", "-storetype", "JKS", "-keystore", keyStore.getPath(),
                "-storepass", password, "-keypass", password).inheritIO().start();
        // waitFor blocks until keytool exits; a nonzero exit fails the class setup before any test
        // can use a missing store.
        assertEquals(0, keytool.waitFor());
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is closed again on return, so the port is
     * free at that moment but another process could take it before it is used.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void anonymousExportUsesFirstFreeConfiguredPortWithSsl() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            int free = freePort();
            // taken stays bound for the whole block, so the first configured port is busy and the
            // factory must move on to free.
            PricerRmiSocketFactory factory = new PricerRmiSocketFactory(keyStore, new int[]{taken.getLocalPort(), free});
            try (ServerSocket server = factory.createServerSocket(0)) {
                assertEquals(free, server.getLocalPort());
                assertTrue(server instanceof SSLServerSocket);
            }
            // A named port, such as the registry's, is served as asked and without SSL.
            int named = freePort();
            try (ServerSocket server = factory.createServerSocket(named)) {
                assertEquals(named, server.getLocalPort());
                assertFalse(server instanceof SSLServerSocket);
            }
        }
    }

    @Test(expected = BindException.class)
    public void anonymousExportFailsWhenAllConfiguredPortsAreTaken() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // With its only configured port bound, the factory has no port left to try, and the
            // expected BindException reaches the test.
            new PricerRmiSocketFactory(keyStore, new int[]{taken.getLocalPort()}).createServerSocket(0);
        }
    }

    @Test
    public void clientSocketToConfiguredPortTalksSsl() throws Exception {
        PricerRmiSocketFactory factory = new PricerRmiSocketFactory(keyStore, new int[]{freePort()});
        try (ServerSocket server = factory.createServerSocket(0)) {
            // The echo thread reads one byte and writes it back plus one, so 41 sent must come
            // back as 42. That only works if the client socket and the SSL server socket agree on
            // SSL.
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write(s.getInputStream().read() + 1);
                } catch (IOException e) {
                    // the client's assertion reports it
                }
            });
            echo.start();
            try (Socket client = factory.createSocket("localhost", server.getLocalPort())) {
                client.getOutputStream().write(41);
                client.getOutputStream().flush();
                assertEquals(42, client.getInputStream().read());
            }
            // The join is bounded to ten seconds so a stuck accept cannot hang the build; the
            // server socket is closed after it.
            echo.join(10000);
        }
    }
}
