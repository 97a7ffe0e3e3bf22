package se.tortevio.esl.timeline.service;

import java.util.List;

import org.springframework.data.domain.PageRequest;

import se.tortevio.basesupport.pojo.infrastructure.ModulationType;
import se.tortevio.esl.protocol.ProtocolType;
import se.tortevio.esl.timeline.model.StoreTimelineEvent;
import se.tortevio.esl.timeline.model.StoreTimelineEventType;
import se.tortevio.esl.timeline.model.StoreTimelineStats;

public interface StoreTimelineService {

    List<StoreTimelineStats> getOldStoreTimelineStats(PageRequest request);

    List<StoreTimelineEvent> getAllStoreTimelineEvents();

    /**
     * Deletes each given row by its id.
     */
    void deleteStoreTimelineStats(List<StoreTimelineStats> storeTimelineStats);

    void deleteStoreTimelineEvents(List<StoreTimelineEvent> storeTimelineEvents);

    void addTransmissionBlock(ModulationType modulationType, ProtocolType protocolType, int delta, long duration);

    /**
     * Adds counts and estimated bytes together with elapsed milliseconds to the store totals.
     */
    void increaseTotalLabelTransmission(int totalEslLabelTransmission, long millis, int totalEslLabelTransmissionBytesEst);

    void increaseTotalLabelCommunication(int totalEslLabelCommunication, long millis, int totalEslLabelCommunicationBytesEst);

    void addTimelineEvent(StoreTimelineEventType eventType, String eventData);

}
