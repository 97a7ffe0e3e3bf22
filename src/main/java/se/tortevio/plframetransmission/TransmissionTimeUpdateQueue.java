/*
 * Holds transmission-time measurements between the transceiver group that produced them and the
 * loop that writes them to the statistics. enqueue wraps the group, modulation type, protocol
 * type, elapsed time and day string into one element and adds it to a named PricerBlockingQueue.
 * take hands the next element to TransmissionTimeUpdater.
 */
package se.tortevio.plframetransmission;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.infrastructure.ModulationType;
import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.esl.protocol.ProtocolType;

@Component
public class TransmissionTimeUpdateQueue {

    /**
     * A non-static inner class, so each element keeps a reference to its queue and can only be
     * built through an outer instance, as enqueue does. Lombok generates accessors, equals,
     * hashCode, toString and the all-fields constructor, whose parameter names
     * ConstructorProperties exposes.
     */
    @Data
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"trxGroup", "modulationType", "protocolType", "transmissionTime", "date"})))
    public class TransmissionTimeUpdateQueueElement {

        private TrxGroup trxGroup;
        private ModulationType modulationType;
        private ProtocolType protocolType;
        private Long transmissionTime;
        private String date;
    }

    private PricerBlockingQueue<TransmissionTimeUpdateQueueElement> queue;

    public TransmissionTimeUpdateQueue() {
        queue = new PricerBlockingQueue<>("TransmissionTimeUpdateQueue");
    }

    public void enqueue(TrxGroup trxGroup, ModulationType type, ProtocolType protocolType, Long transmissionTime, String date) {
        queue.add(new TransmissionTimeUpdateQueueElement(trxGroup, type, protocolType, transmissionTime, date));
    }

    public TransmissionTimeUpdateQueueElement take() {
        return queue.waitForElement();
    }
}
