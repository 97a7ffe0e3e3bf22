package se.tortevio.pricerlabel.service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

/**
 * Registry of ESLs whose LED is kept flashing until a given time, with the broadcast that keeps
 * them alive.
 */
public interface FlashLedKeepAliveService {

    /**
     * Registers the ESL until validUntil (epoch ms); with sendSetup a setup request is queued.
     *
     * @return true if the ESL was registered
     */
    boolean register(ValidESLBarcode barcode, long validUntil, TransmissionPriority priority, PLRequestWaiterer waiterer, boolean sendSetup);

    /**
     * Removes the ESL at once, or with pending marks it for removal and queues a setup request.
     *
     * @return false if the ESL was not registered
     */
    boolean unregister(ValidESLBarcode barcode, boolean pending, TransmissionPriority priority, PLRequestWaiterer waiterer);

    boolean containsNotPendingRemoval(ValidESLBarcode barcode);

    void sendBroadcast();

    /**
     * Called when an ESL acknowledged its keep alive setup.
     */
    void keepAliveSetupAck(ValidESLBarcode barcode);
}
