/*
 * Boots one transmission engine on its own thread. run logs the basestation's name and address,
 * then calls the engine's start, so start runs off the caller's thread.
 */
package se.tortevio.infrastructure.basestation;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.entity.infra.Basestation;

public class TransmissionEngineStarter extends Thread {
    private static final Logger logger = LogManager.getLogger(TransmissionEngineStarter.class);
    private final TransmissionEngine engine;

    @Override
    public void run() {
        Basestation basestation = engine.getBasestation();
        logger.info("L80211 : Booting basestation " + basestation.getName() + " at " + basestation.getAddress());
        engine.start();
    }

    /**
     * Gives the constructor parameter the name engine so that bean tooling can match it by name.
     */
    @ConstructorProperties({"engine"})
    public TransmissionEngineStarter(final TransmissionEngine engine) {
        this.engine = engine;
    }
}
