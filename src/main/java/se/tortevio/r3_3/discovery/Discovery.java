/*
 * Answers local discovery requests over UDP. A single background thread listens on port 11096 and
 * replies "server_v1" to the sender of each datagram that begins with "poster_v1 ". The thread
 * exists from construction but runs only after start() is called, and then loops for the life of
 * the process. Errors on individual packets are logged and the loop carries on.
 */
package se.tortevio.r3_3.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 
 * Discovery is a simple protocol used to find local servers They send out
 * "server_v1" after receiving "poster_v1" from a client
 * 
 */

@Service("Discovery")
public class Discovery {

    private static final Logger log = LogManager.getLogger(Discovery.class);

    private DiscoveryThread discoveryThread = new DiscoveryThread();

    /**
     * Thread allows only one start, so a second call throws IllegalThreadStateException.
     */
    public void start() {
        discoveryThread.start();
    }

    private class DiscoveryThread extends Thread {

        @SuppressWarnings("resource")
        public DiscoveryThread() {

            super("ServerDiscovery");

        }

        @Override
        public void run() {
            byte buffer[] = new byte[2048];

            DatagramSocket dsocket;
            try {
                // A null address binds the wildcard address. If binding fails, the outer catch
                // logs at debug level and the thread ends, leaving discovery off.
                dsocket = new DatagramSocket(11096, null);
                DatagramPacket rpacket = new DatagramPacket(buffer, buffer.length);
                while (true) {
                    try {
                        dsocket.receive(rpacket);

                        String msgString = new String(buffer, 0, rpacket.getLength());
                        // The trailing space is required, so a bare "poster_v1" gets no reply.
                        if (msgString != null && msgString.startsWith("poster_v1 ")) {
                            String reply = "server_v1";
                            dsocket.send(new DatagramPacket(reply.getBytes(), reply.length(), rpacket.getAddress(), rpacket.getPort()));
                        }
                        // receive shrinks the packet length to the size of the last datagram.
                        // Resetting it keeps later, longer datagrams from being truncated.
                        rpacket.setLength(buffer.length);
                    } catch (SocketException e) {
                        log.warn("L70118 : Discovery socket error", e);
                    } catch (IOException e) {
                        log.warn("L70119 : Discovery socket error", e);
                    } catch (RuntimeException e) {
                        log.warn("L44323 : Runtime Exception", e);
                    }

                }

            } catch (SocketException e) {
                log.debug("D70120 : Discovery socket error", e);
                return;
            }
        }
    }
}
