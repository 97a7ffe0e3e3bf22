/*
 * Keeps hourly store statistics rows and a log of timeline events. Every counter update goes
 * through getCurrentEntity, which returns the newest stats row. When the clock has moved into a
 * new hour or day, it first inserts a copy of that row with a fresh id, so each row holds running
 * totals as of its hour and older rows stop changing. Counters are changed on managed entities
 * inside transactional methods and reach the database when the transaction commits. Read methods
 * expose the older rows for paging and cleanup, and events are stored separately, stamped with the
 * current time.
 */
package se.tortevio.esl.timeline.service;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.assertj.core.util.Lists;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.infrastructure.ModulationType;
import se.tortevio.esl.mapper.ModelMapper;
import se.tortevio.esl.protocol.ProtocolType;
import se.tortevio.esl.timeline.entity.StoreTimelineEventEntity;
import se.tortevio.esl.timeline.entity.StoreTimelineStatsEntity;
import se.tortevio.esl.timeline.model.StoreTimelineEvent;
import se.tortevio.esl.timeline.model.StoreTimelineEventType;
import se.tortevio.esl.timeline.model.StoreTimelineStats;
import se.tortevio.esl.timeline.repositories.StoreTimelineEventRepository;
import se.tortevio.esl.timeline.repositories.StoreTimelineStatsRepository;

@Service("StoreHistoryService")
@AllArgsConstructor
public class StoreTimelineServiceImpl implements StoreTimelineService {

    private static final Logger log = LogManager.getLogger(StoreTimelineServiceImpl.class);

    private final StoreTimelineStatsRepository storeTimelineStatsRepository;
    private final StoreTimelineEventRepository storeTimelineEventRepository;
    /**
     * Used only to detach the current stats entity, so that saving it with a null id inserts a new
     * row instead of updating the old one.
     */
    private final EntityManager entityManager;
    private final ModelMapper modelMapper;

    @Override
    @Transactional(readOnly = true)
    public List<StoreTimelineStats> getOldStoreTimelineStats(PageRequest pageable) {
        // The newest row is the one still being written to, so it is left out of the page below;
        // with no rows at all an empty list is returned without paging.
        StoreTimelineStatsEntity current = storeTimelineStatsRepository.findFirstByOrderByTimestampDesc();
        if (current == null) {
            return Lists.newArrayList();
        }
        // Rows come in the order the PageRequest asks for, and dropping the current row can make a
        // page one shorter than the requested size.
        return StreamSupport.stream(storeTimelineStatsRepository.findAll(pageable).spliterator(), false).filter(
                (data) -> !data.getId().equals(current.getId())).map(modelMapper::toModel).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<StoreTimelineEvent> getAllStoreTimelineEvents() {
        // Events come back oldest first.
        return StreamSupport.stream(storeTimelineEventRepository.findAllByOrderByTimestampAsc().spliterator(), false)
                .map(modelMapper::toModel).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void deleteStoreTimelineStats(List<StoreTimelineStats> stats) {
        // Each entry is deleted by its id alone; the other fields of the model are ignored.
        stats.forEach(stat -> storeTimelineStatsRepository.delete(stat.getId()));
    }

    @Override
    @Transactional
    public void deleteStoreTimelineEvents(List<StoreTimelineEvent> events) {
        events.forEach(event -> storeTimelineEventRepository.delete(event.getId()));
    }

    @Transactional
    @Override
    public void addTransmissionBlock(ModulationType modulation, ProtocolType protocolType, int fullBlocks,
            long singleTime) {
        // Every call adds one block to the overall totals, while the transceiver totals count all
        // fullBlocks repeats. For fullBlocks 3 and singleTime 40, total transmission gains 40 and
        // one block, and transceiver transmission gains 120 and three blocks.
        StoreTimelineStatsEntity current = getCurrentEntity();
        current.getTotalTransmission().increaseDuration(singleTime);
        current.getTotalTransmission().increaseBlocks(1);
        // fullBlocks is widened to long before the multiply, so the product is computed in long.
        current.getTotalTransceiverTransmission().increaseDuration(fullBlocks * singleTime);
        current.getTotalTransceiverTransmission().increaseBlocks(fullBlocks);
        switch (modulation) {
            case PP4:
                current.getTotalTransmissionModulationPp4().increaseDuration(singleTime);
                current.getTotalTransmissionModulationPp4().increaseBlocks(1);
                break;
            case PP16:
                current.getTotalTransmissionModulationPp16().increaseDuration(singleTime);
                current.getTotalTransmissionModulationPp16().increaseBlocks(1);
                break;
            // Any other modulation is counted only in the overall and transceiver totals.
            default:
                break;
        }
        switch (protocolType) {
            case SEGMENT:
                current.getTotalTransmissionProtocolSegment().increaseDuration(singleTime);
                current.getTotalTransmissionProtocolSegment().increaseBlocks(1);
                break;
            case DM:
                current.getTotalTransmissionProtocolDm().increaseDuration(singleTime);
                current.getTotalTransmissionProtocolDm().increaseBlocks(1);
                break;
            case WARP:
                current.getTotalTransmissionProtocolWarp().increaseDuration(singleTime);
                current.getTotalTransmissionProtocolWarp().increaseBlocks(1);
                break;
            case IR_KEY:
                current.getTotalTransmissionProtocolIrKey().increaseDuration(singleTime);
                current.getTotalTransmissionProtocolIrKey().increaseBlocks(1);
                break;
            // Any other protocol is likewise counted only in the overall and transceiver totals.
            default:
                break;
        }
    }

    @Transactional
    @Override
    public void increaseTotalLabelTransmission(final int transmissionTries, final long timePerSinglePacket,
            final int totalLabels) {
        StoreTimelineStatsEntity current = getCurrentEntity();
        // Totals grow by all tries, while the averages grow by this call's share per label. For 6
        // tries, 50 per packet and 3 labels: duration +300, blocks +6, average duration +100.0,
        // average blocks +2.0.
        current.getTotalLabelTransmission().increaseDuration(transmissionTries * timePerSinglePacket);
        current.getTotalLabelTransmission().increaseBlocks(transmissionTries);
        // The division is done in double. A totalLabels of zero gives Infinity, or NaN when tries
        // is also zero, and that value is added to the stored average.
        current.setTotalAverageLabelTransmissionDuration(current.getTotalAverageLabelTransmissionDuration()
                + (transmissionTries * (double) timePerSinglePacket / totalLabels));
        current.setTotalAverageLabelTransmissionBlocks(
                current.getTotalAverageLabelTransmissionBlocks() + ((double) transmissionTries / totalLabels));
    }

    @Transactional
    @Override
    public void increaseTotalLabelCommunication(final int communicationTries, final long timePerSinglePacket,
            final int totalLabels) {
        StoreTimelineStatsEntity current = getCurrentEntity();
        // Same arithmetic as increaseTotalLabelTransmission, applied to the communication
        // counters.
        current.getTotalLabelCommunication().increaseDuration(communicationTries * timePerSinglePacket);
        current.getTotalLabelCommunication().increaseBlocks(communicationTries);
        current.setTotalAverageLabelCommunicationDuration(current.getTotalAverageLabelCommunicationDuration()
                + (communicationTries * (double) timePerSinglePacket / totalLabels));
        current.setTotalAverageLabelCommunicationBlocks(
                current.getTotalAverageLabelCommunicationBlocks() + ((double) communicationTries / totalLabels));
    }

    @Override
    public void addTimelineEvent(StoreTimelineEventType type, String message) {
        // The event is stamped with the current time and saved at once; this method has no
        // transactional annotation of its own.
        StoreTimelineEventEntity event = new StoreTimelineEventEntity(type, message, new Date());
        storeTimelineEventRepository.save(event);
    }

    private StoreTimelineStatsEntity getCurrentEntity() {
        StoreTimelineStatsEntity current = storeTimelineStatsRepository.findFirstByOrderByTimestampDesc();
        // No stats yet: store an entry one second in the past, then start a fresh current entry
        if (current == null) {
            StoreTimelineStatsEntity entity = new StoreTimelineStatsEntity(
                    new Date(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(1)));
            // The first save creates a row dated one second earlier. Detaching it and clearing the
            // id makes the second save insert another row, so the earlier row at once becomes an
            // older row that getOldStoreTimelineStats returns.
            entity = storeTimelineStatsRepository.save(entity);
            entityManager.detach(entity);
            entity.setId(null);
            entity.setTimestamp(new Date());
            return storeTimelineStatsRepository.save(entity);
        }

        // Verify the current interval
        LocalDateTime nowDate = LocalDateTime.now();
        // The desired hours we want to measure
        LocalTime hourMark = nowDate.toLocalTime();

        // Date mark, we want to test in case time rolls over
        LocalDate dateMark = nowDate.toLocalDate();

        // The stored Date is converted in the system default zone, so its day and hour compare
        // directly with LocalDateTime.now().
        LocalDateTime lastStatsDateTime = current.getTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Date differs, or time of day is above the hour
        if (dateMark.isAfter(lastStatsDateTime.toLocalDate()) || hourMark.getHour() > lastStatsDateTime.getHour()) {
            // A new row starts when the day has advanced or the hour of day is greater. For
            // example, a last stamp at 09:55 and now 10:02 opens a new row, while now 09:59 keeps
            // the old one. The detached copy keeps every accumulated counter, so the new row
            // continues the running totals.
            entityManager.detach(current);
            current.setId(null);
            current.setTimestamp(new Date());
            return storeTimelineStatsRepository.save(current);
        }
        // Within the same hour the row is reused and only its timestamp moves forward; JPA dirty
        // checking writes the change when the transaction commits.
        current.setTimestamp(new Date());
        return current;
    }
}
