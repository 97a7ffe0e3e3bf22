/*
 * RMI calls createServerSocket when it exports an object and createSocket when it connects, and
 * both consult the same port list to choose between SSL and plain sockets. Both paths share one
 * SSL context, built from the key store for the first SSL socket and reused after that.
 */
package se.tortevio.interfaces.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The JVM's RMI socket factory. Remote objects exported on an anonymous port are served with SSL
 * on the first free port of the configured list, with the key from the key store; sockets to those
 * ports trust the same key store. Sockets on any other port, such as the registry's, are plain.
 */
public class PricerRmiSocketFactory extends RMISocketFactory {

    private static final Logger log = LogManager.getLogger(PricerRmiSocketFactory.class);

    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

    private final File keyStore;
    private final int[] ports;
    private SSLContext sslContext;

    public PricerRmiSocketFactory(File keyStore, int[] ports) {
        this.keyStore = keyStore;
        // Cloned, so later changes to the caller's array do not change which ports use SSL.
        this.ports = ports.clone();
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // Port 0 is RMI's request for any free port; a fixed port, such as a registry's, gets a
        // plain socket.
        if (port != 0) {
            return new ServerSocket(port);
        }
        BindException lastError = new BindException("No RMI port configured.");
        // Ports are tried in array order: a BindException moves on to the next port, while any
        // other IOException, such as a key store that fails to load, ends the loop at once.
        for (int p : ports) {
            try {
                ServerSocket socket = getSslContext().getServerSocketFactory().createServerSocket(p);
                log.info("L44893 : RMI objects exported on port {}.", p);
                return socket;
            } catch (BindException e) {
                log.debug("L44894 : RMI port {} is taken.", p);
                lastError = e;
            }
        }
        // With an empty port list this is the initial "No RMI port configured." exception;
        // otherwise it is the last port's bind failure.
        throw lastError;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        for (int p : ports) {
            if (p == port) {
                return getSslContext().getSocketFactory().createSocket(host, port);
            }
        }
        return new Socket(host, port);
    }

    /**
     * Loads the key store on first use, so a factory can be installed before the key exists.
     */
    private synchronized SSLContext getSslContext() throws IOException {
        // Synchronized, so concurrent first calls build one context; on failure sslContext stays
        // null and the next call loads the key store again.
        if (sslContext == null) {
            try (InputStream in = new FileInputStream(keyStore)) {
                KeyStore store = KeyStore.getInstance("JKS");
                store.load(in, KEYSTORE_PASSWORD.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, KEYSTORE_PASSWORD.toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The same store supplies the trusted certificates, so an SSL client socket
                // accepts only servers whose certificate chain it trusts.
                tmf.init(store);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                sslContext = context;
            } catch (GeneralSecurityException e) {
                log.error("L44895 : Failed to load the RMI key store {}.", keyStore, e);
                throw new IOException("Failed to load the RMI key store.", e);
            }
        }
        return sslContext;
    }
}
