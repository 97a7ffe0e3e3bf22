/*
 * Declares what a basestation transmission engine offers: opening, starting, stopping and
 * reconnecting it, checking whether it accepts or is busy with a transmission, and sending with or
 * without retries over its transceivers.
 */
package se.tortevio.infrastructure.basestation;

import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.scheduling.TransmissionInfo;

public interface TransmissionEngine {
    boolean isConnected();

    Basestation getBasestation();

    void start();

    void reconnect();

    boolean accepts(final TransmissionInfo info);

    void transmit(final TransmissionInfo info);

    boolean isBusy();

    boolean transmitWithRetries(final TransmissionInfo info, int retries);

    void stop();

    List<Transceiver> getTransceivers();

    void open() throws BsConnectionException;

    void addTransceiver(Transceiver transceiver);
}
