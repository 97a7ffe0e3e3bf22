/*
 * Collects statistics for each label in a concurrent map of entities keyed by barcode. Mutator
 * calls create or update those entities in memory only. A scheduled job persists at most a
 * configured number of changed entities per run, using an iterator that carries on from where the
 * last run stopped. When a label's changes cross into a new day, saveEntity starts a new row and
 * the previous row loses its latest tag. The purge walks each cached label's history in batches
 * and thins older rows to one per month, then one per year.
 */
package se.tortevio.esl.timeline.service;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameter;
import se.tortevio.esl.mapper.ModelMapper;
import se.tortevio.esl.timeline.entity.PricerLabelTimelineEventEntity;
import se.tortevio.esl.timeline.entity.PricerLabelTimelineStatsEntity;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEvent;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEventType;
import se.tortevio.esl.timeline.model.PricerLabelTimelineStats;
import se.tortevio.esl.timeline.repositories.PricerLabelTimelineEventRepository;
import se.tortevio.esl.timeline.repositories.PricerLabelTimelineStatsRepository;
import se.tortevio.pricerlabel.service.Clock;

/**
 * Purpose: Allow logging of different events around the labels (committed data frames, transmission block status/elapsed time etc.)<hr/>
 */
@Service(value = "PricerLabelHistoryService")
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"pricerLabelTimelineStatsRepository", "pricerLabelTimelineEventRepository", "systemParameter", "modelMapper", "clock"})))
public class PricerLabelTimelineServiceImpl implements PricerLabelTimelineService {

    private static final Logger log = LogManager.getLogger(PricerLabelTimelineServiceImpl.class);

    // A batch of 1200 cached labels is purged as three transactions of 500, 500 and 200 barcodes.
    private static final int PURGE_BARCODE_BATCH_SIZE = 500;// Barcodes per purge query

    private final PricerLabelTimelineStatsRepository pricerLabelTimelineStatsRepository;
    private final PricerLabelTimelineEventRepository pricerLabelTimelineEventRepository;

    private final SystemParameter systemParameter;

    private final ModelMapper modelMapper;

    private final Clock clock;

    // Holds one entity per label, which becomes the latest row once saved; it is shared by the
    // mutators, the scheduled saver and the purge, which takes its barcodes from the keys.
    protected Map<ValidESLBarcode, PricerLabelTimelineStatsEntity> latestEntityCache = Maps.newConcurrentMap();// Label statuses to persist
    // Stays null until init runs; it is kept across scheduled runs so that each run continues
    // where the previous one stopped.
    protected Iterator<PricerLabelTimelineStatsEntity> latestEntityCacheIterator;

    /**
     * Cache all last timeline entries for direct access
     */
    @Override
    @Transactional
    public void init() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Populate latest entity cache from DB
        pricerLabelTimelineStatsRepository.findAllLatest().forEach(e -> latestEntityCache.put(ValidESLBarcode.createFromSafeSource(e.getBarcode()), e));
        latestEntityCacheIterator = latestEntityCache.values().iterator();
        log.info("L46172 : Label aggregation cache initialized in {} ms", stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
    }

    @Override
    @Scheduled(fixedDelay = 10000)
    @Transactional
    public void saveNextLabelTimelineBatch() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Guards against scheduled runs that fire before init.
        if (latestEntityCacheIterator == null) {
            return;
        }
        // Restarts from the beginning once the previous pass ends; because a ConcurrentHashMap
        // iterator is weakly consistent, labels added mid-pass are reached after the restart at
        // the latest.
        if (!latestEntityCacheIterator.hasNext()) {
            latestEntityCacheIterator = latestEntityCache.values().iterator();
        }

        // Counts only saved entities, not visited ones, so a run with a limit of 100 over 1000
        // cached labels of which 50 changed scans all 1000 and saves 50.
        int iterationCount = 0;
        // Limit the number of labels saved per run
        int maxSaveSize = (Integer) systemParameter.getSystemParameters().get(SystemParameters.LABEL_TIMELINE_MAX_BATCH_SAVE_SIZE);
        while (iterationCount < maxSaveSize && latestEntityCacheIterator.hasNext()) {
            PricerLabelTimelineStatsEntity e = latestEntityCacheIterator.next();

            // Update aggregates (flash duration for current/latest flash)
            e.aggregateElapsedFlash(Instant.now());

            // Save entity
            if (e.getLastUpdated() != null) {
                // Only save if a value was set since the last save
                saveEntity(e);
                iterationCount++;
            }
        }
        // Runs where nothing changed are not logged.
        if (iterationCount != 0) {
            log.debug("L46169 : Label timeline batch ({} labels) saved in {} ms", iterationCount, stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        }
    }

    @Override
    public Optional<PricerLabelTimelineStats> getLatestTimelineStats(final ValidESLBarcode barcode) {
        // Issues no database query.
        return Optional.ofNullable(modelMapper.toModel(latestEntityCache.get(barcode)));
    }

    @Override
    @Transactional(readOnly = true)
    public List<PricerLabelTimelineStats> getOldLabelTimelineStats(final PageRequest pageRequest) {
        // The query already excludes latest rows; the filter checks the same condition again in
        // memory.
        return StreamSupport.stream(pricerLabelTimelineStatsRepository.findAllOld(pageRequest).spliterator(), false)
                .filter(e -> !e.isLatest())
                .map(modelMapper::toModel)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<PricerLabelTimelineEvent> getAllLabelTimelineEventsInBarcodeBatch(final Set<String> barcodeBatch) {
        // Returns early for an empty batch so that no query with an empty IN list is sent.
        if (barcodeBatch.isEmpty()) {
            return Collections.emptyList();
        }
        return StreamSupport.stream(pricerLabelTimelineEventRepository.findAllInBarcodeBatch(barcodeBatch).spliterator(), false)
                .map(modelMapper::toModel)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void deleteLabelTimelineStats(final List<PricerLabelTimelineStats> pricerLabelTimelineStats) {
        // Deletes one id at a time, all within a single transaction.
        pricerLabelTimelineStats.forEach(e -> pricerLabelTimelineStatsRepository.delete(e.getId()));
    }

    @Override
    @Transactional
    public void deleteLabelTimelineEvents(final List<PricerLabelTimelineEvent> events) {
        events.forEach(e -> pricerLabelTimelineEventRepository.delete(e.getId()));
    }

    // Called only for entities whose lastUpdated is set. It writes either a new row or an update
    // of the current row, and then marks the entity clean.
    private void saveEntity(PricerLabelTimelineStatsEntity entity) {
        // Dummy empty entity one second before the first timestamp of a newly cached label
        if (entity.isDummyEmptyEntityNeededNextSave()) {
            // For a label first cached at 10:00:00, this marker row gets the timestamp 09:59:59
            // and is stored as first and not latest; clearing the flag afterwards makes sure it is
            // written only once.
            PricerLabelTimelineStatsEntity entitySave = new PricerLabelTimelineStatsEntity(ValidESLBarcode.createFromSafeSource(entity.getBarcode()), new Date(entity.getTimestamp().getTime() - 1000));
            entitySave.setFirst(true);
            entitySave.setLatest(false);
            pricerLabelTimelineStatsRepository.save(entitySave);
            entity.setDummyEmptyEntityNeededNextSave(false);
        }

        // New entry if day change (or the first entry for this label)
        if (!DateUtils.isSameDay(entity.getLastUpdated(), entity.getTimestamp()) || entity.isFirst()) {
            // Remove old 'latest' tag
            pricerLabelTimelineStatsRepository.removeLatestTag(entity.getId());
            // New ID so a new row is stored
            entity.setId(null);
            entity.setFirst(false);// Clean possible 'first' flag
        }
        // Recording the time of the last change as the row timestamp is what makes the day
        // comparison above work on the next save; a fresh Date is used so the two fields never
        // share one mutable instance.
        entity.setTimestamp(new Date(entity.getLastUpdated().getTime()));

        pricerLabelTimelineStatsRepository.save(entity);
        // Clearing the marker makes later runs skip this entity until lastUpdated is set again.
        entity.setLastUpdated(null);
    }

    @Override
    public void addFlashOnWakeup(ValidESLBarcode barcode, boolean slow, long elapsed) {
        // None of these mutators touch the database; each one goes through getCachedEntity, so the
        // first call for an unknown barcode creates its cache entry.
        getCachedEntity(barcode).increaseTotalFlashDuration(slow, elapsed);
    }

    @Override
    public void startFlashCounter(ValidESLBarcode barcode, boolean slow, long timeStamp) {
        getCachedEntity(barcode).startFlashCounter(slow, timeStamp);
    }

    @Override
    public void stopFlashCounter(ValidESLBarcode barcode) {
        getCachedEntity(barcode).stopFlashCounter();
    }

    @Override
    public void addTransmissionBlock(ValidESLBarcode barcode, long elapsed) {
        getCachedEntity(barcode).addTransmissionBlock(elapsed);
    }

    @Override
    public void addCommunicationBlock(ValidESLBarcode barcode, long elapsed) {
        getCachedEntity(barcode).addCommunicationBlock(elapsed);
    }

    @Override
    public void increaseTotalUncompressedDataTransferred(ValidESLBarcode barcode, int delta) {
        getCachedEntity(barcode).increaseTotalUncompressedDataTransferred(delta);
    }

    @Override
    public void increaseTotalCompressedDataTransferred(ValidESLBarcode barcode, int delta, int communicationBlockSize) {
        getCachedEntity(barcode).increaseTotalCompressedDataTransferred(delta, communicationBlockSize);
    }

    @Override
    public void increaseTotalFramesTransmitted(ValidESLBarcode barcode, int delta) {
        getCachedEntity(barcode).increaseTotalFramesTransmitted(delta);
    }

    @Override
    public void addAckReceived(ValidESLBarcode barcode, int codeValue) {
        getCachedEntity(barcode).addAckReceived(codeValue);
    }

    @Override
    public void addExtraDisplayUpdate(ValidESLBarcode barcode) {
        getCachedEntity(barcode).addExtraDisplayUpdate();
    }

    @Override
    @Transactional
    public void addTimelineEvent(ValidESLBarcode barcode, PricerLabelTimelineEventType eventType, String eventData) {
        addTimelineEvent(barcode, eventType, eventData, new Date());// Save with current timestamp
    }

    @Override
    @Transactional
    public void addTimelineEvent(ValidESLBarcode barcode, PricerLabelTimelineEventType eventType, String eventData, Date timestamp) {
        // Saved at once, inside this method's own transaction.
        PricerLabelTimelineEventEntity event = new PricerLabelTimelineEventEntity(barcode, eventType, eventData, timestamp);
        pricerLabelTimelineEventRepository.save(event);
    }

    @Override
    public void purgeOldData() {
        log.info("L46189 : Pricer Label Timeline purge started");
        // Create batch-lists
        Set<String> barcodeBatch = Sets.newHashSetWithExpectedSize(PURGE_BARCODE_BATCH_SIZE);
        // Looks up the bean through the application context rather than calling this, so that the
        // call goes through the Spring proxy and the @Transactional on purgeOldDataInBarcodeBatch
        // applies to each batch.
        PricerLabelTimelineService labelTimelineServiceAsBean = PricerApplicationContextHolder.getBean(PricerLabelTimelineService.class);
        // Only barcodes present in the cache are purged; history rows for labels that are not
        // cached are left alone.
        for (ValidESLBarcode barcode : latestEntityCache.keySet()) {
            barcodeBatch.add(barcode.getBarcode());
            if (barcodeBatch.size() >= PURGE_BARCODE_BATCH_SIZE) {
                labelTimelineServiceAsBean.purgeOldDataInBarcodeBatch(barcodeBatch);
                // Reusing the set is safe because the call above has already finished with it.
                barcodeBatch.clear();
            }
        }
        // Sends the final partial batch.
        if (!barcodeBatch.isEmpty()) {
            labelTimelineServiceAsBean.purgeOldDataInBarcodeBatch(barcodeBatch);
        }
        log.info("L46190 : Pricer Label Timeline purge completed");
    }

    /**
     * Purges entries in the PricerLabelTimeline for each label so the keeping frequency decreases the older it gets:
     * <ul>
     * <li> - within the past week : All entries kept
     * <li> - older than 1 week, up to 1 year : One entry/month
     * <li> - older than 1 year : One entry/year
     * </ul>
     */
    @Override
    @Transactional
    public void purgeOldDataInBarcodeBatch(Set<String> barcodeBatch) {
        // Rows tagged latest are not fetched, so the current row of a label is never purged.
        List<PricerLabelTimelineStatsEntity> barcodeBatchData = pricerLabelTimelineStatsRepository.findOrderedHistoryInBarcodeBatch(barcodeBatch);

        // Group per barcode
        Map<String, List<PricerLabelTimelineStatsEntity>> barcodeBatchDataTimelines = barcodeBatchData.stream().collect(Collectors.groupingBy(PricerLabelTimelineStatsEntity::getBarcode));

        // Purge timeline for each card (no out-of-bounds exception is possible, all lists have at least 1 entry)
        for (List<PricerLabelTimelineStatsEntity> barcodeTimeline : barcodeBatchDataTimelines.values()) {
            purgeOldDataInEntityTimeline(barcodeTimeline);
        }
    }

    // The oldest row is always kept as the first anchor. Each later row is compared with the last
    // kept row and deleted if it falls too close to it. For rows 500, 450, 100, 90 and 3 days old:
    // the 450-day row is deleted because it is within a year of the 500-day anchor, the 100-day
    // row is kept and becomes the anchor, the 90-day row is deleted because it is within a month
    // of that anchor, and the loop stops at the 3-day row.
    private void purgeOldDataInEntityTimeline(final List<PricerLabelTimelineStatsEntity> barcodeEntityTimeline) {
        PricerLabelTimelineStatsEntity lastEntryKept = barcodeEntityTimeline.get(0);
        for (int i = 1; i < barcodeEntityTimeline.size(); i++) {
            PricerLabelTimelineStatsEntity currEntry = barcodeEntityTimeline.get(i);

            // Today's date comes from the injected clock so that the age bands can be controlled;
            // both dates are converted in the system default zone.
            LocalDate today = clock.localDate();
            LocalDate lastEntryKeptDate = lastEntryKept.getTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate currEntryDate = currEntry.getTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

            if (currEntryDate.isBefore(today.minus(1, ChronoUnit.YEARS))) {
                // Older than one year : Purge unless at least one year after the last entry kept
                if (currEntryDate.isBefore(lastEntryKeptDate.plus(1, ChronoUnit.YEARS))) {
                    // Within a year of the last entry kept (considered duplicate, purge)
                    pricerLabelTimelineStatsRepository.delete(currEntry);
                } else {
                    // Only kept rows become the anchor; deleted rows never move it.
                    lastEntryKept = currEntry;
                }
            } else if (!currEntryDate.isBefore(today.minus(7, ChronoUnit.DAYS))) {
                // Within past week: stop (all remaining entries are kept)
                return;
            } else {
                // Older than 1 week, newer than 1 year: Purge unless at least one month after the last entry kept
                if (currEntryDate.isBefore(lastEntryKeptDate.plus(1, ChronoUnit.MONTHS))) {
                    // Within a month of the last entry kept (considered duplicate, purge)
                    pricerLabelTimelineStatsRepository.delete(currEntry);
                } else {
                    lastEntryKept = currEntry;
                }
            }
        }
    }

    // Creates the entity on first use with the current time and flags it for the marker row on its
    // next save.
    private PricerLabelTimelineStatsEntity getCachedEntity(ValidESLBarcode barcode) {
        PricerLabelTimelineStatsEntity entity = latestEntityCache.get(barcode);
        if (entity == null) {
            // First cache of the label, create new and tag that an empty entity is needed
            entity = new PricerLabelTimelineStatsEntity(barcode, new Date());
            entity.setDummyEmptyEntityNeededNextSave(true);
            latestEntityCache.put(barcode, entity);
        }
        return entity;
    }

}
