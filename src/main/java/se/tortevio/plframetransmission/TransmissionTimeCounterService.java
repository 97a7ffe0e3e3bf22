/*
 * Declares the transmission-time accounting operations. Raw elapsed time is summed and snapshotted
 * each minute, and per-group times are queued and applied later. Old daily figures are purged, and
 * a per-label cache of home transceivers is kept by barcode; the two updateTransmissionTime
 * overloads serve the queue and that cache.
 */
package se.tortevio.plframetransmission;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.protocol.ProtocolSpecification;

public interface TransmissionTimeCounterService {
    public void initializeCache();

    public void addTransmissionTime(long timeElapsed);

    public void recordTransmissionEfficiency();

    public void queueTransmissionTime(TrxGroup trxGroup, ProtocolSpecification protocolSpecification, Long transmissionTime);

    public void updateTransmissionTime(TransmissionTimeUpdateQueue.TransmissionTimeUpdateQueueElement element);

    public void purgeOldTransmissionTimes();

    public void removeLabelFromCache(ValidESLBarcode barcode);

    public void updateTransmissionTime(ValidESLBarcode barcode, String encodedHomeTrxList);
}
