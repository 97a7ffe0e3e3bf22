/*
 * Keeps a static registry of SerialPort instances keyed by address. It can disconnect them all,
 * either directly or from a JVM shutdown hook that installShutdownHook adds.
 */
package se.tortevio.infrastructure.basestation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SerialPortManager {
    private static final Logger logger = LogManager.getLogger(SerialPortManager.class);
    /**
     * A second port with the same address replaces the first, and unregister removes whatever
     * entry that address holds.
     */
    private static Map<String, SerialPort> ports = new HashMap<>();

    public static void installShutdownHook(){
        // Every call adds another hook.
        Runtime.getRuntime().addShutdownHook(new Thread(){
            @Override
            public void run(){
                closeAll();
            }
        });
    }

    public static void register(SerialPort port){
        ports.put(port.getAddress(), port);
    }

    public static void unregister(SerialPort port){
        ports.remove(port.getAddress());
    }

    public static void closeAll(){
        // Iterates over a copy because each disconnect calls unregister, which removes from the
        // map during the loop.
        for (SerialPort port : new ArrayList<>(ports.values())){
            logger.debug("L52214 : Closing port: <"+ port.getAddress() +">");
            port.disconnect();
        }
    }
}
