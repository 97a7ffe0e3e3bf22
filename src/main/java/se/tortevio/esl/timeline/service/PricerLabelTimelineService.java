/*
 * Contract for per-label timeline tracking. The counter and flash methods change statistics held
 * in memory for each barcode, a scheduled batch later writes them to the database, and timeline
 * events are stored on each call. The contract also covers reading and deleting stats and events
 * and purging old history.
 */
package se.tortevio.esl.timeline.service;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.PageRequest;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEvent;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEventType;
import se.tortevio.esl.timeline.model.PricerLabelTimelineStats;

public interface PricerLabelTimelineService {

    /**
     * Must run before any stats are saved: until it has run, the scheduled batch save does
     * nothing.
     */
    void init();

    void saveNextLabelTimelineBatch();

    /**
     * The result comes from the in-memory cache, so it includes changes that have not been saved
     * yet.
     */
    Optional<PricerLabelTimelineStats> getLatestTimelineStats(ValidESLBarcode barcode);

    List<PricerLabelTimelineStats> getOldLabelTimelineStats(PageRequest pageRequest);

    List<PricerLabelTimelineEvent> getAllLabelTimelineEventsInBarcodeBatch(Set<String> barcodeBatch);

    void deleteLabelTimelineStats(List<PricerLabelTimelineStats> pricerLabelTimelineStats);

    void deleteLabelTimelineEvents(List<PricerLabelTimelineEvent> events);

    /**
     * This method and the counter methods below only change the cached entity for the barcode;
     * nothing is written until a later batch save.
     */
    void addFlashOnWakeup(ValidESLBarcode barcode, boolean slow, long duration);

    void startFlashCounter(ValidESLBarcode barcode, boolean fast, long timeStamp);

    void stopFlashCounter(ValidESLBarcode barcode);

    void addTransmissionBlock(ValidESLBarcode barcode, long duration);

    void addCommunicationBlock(ValidESLBarcode barcode, long duration);

    void increaseTotalUncompressedDataTransferred(ValidESLBarcode barcode, int delta);

    void increaseTotalCompressedDataTransferred(ValidESLBarcode barcode, int delta, int communicationBlockSize);

    void increaseTotalFramesTransmitted(ValidESLBarcode barcode, int delta);

    void addAckReceived(ValidESLBarcode barcode, int codeValue);

    void addExtraDisplayUpdate(ValidESLBarcode barcode);

    /**
     * Unlike the stats methods, events are written to the database at once.
     */
    void addTimelineEvent(ValidESLBarcode barcode, PricerLabelTimelineEventType eventType, String message);

    void addTimelineEvent(ValidESLBarcode barcode, PricerLabelTimelineEventType eventType, String message, Date timestamp);

    void purgeOldData();

    /**
     * Exposed on the interface so callers can invoke it through the Spring proxy, giving each
     * batch its own transaction.
     */
    void purgeOldDataInBarcodeBatch(Set<String> barcodeBatch);

}
