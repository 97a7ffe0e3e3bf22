/*
 * Accumulates radio transmission time and turns it into statistics. Transceiver groups report
 * elapsed times, which are queued together with the day's date. A consumer then calls
 * updateTransmissionTime for each element, which adds store and per-label timeline blocks and
 * upserts per-transceiver total and daily rows. Separately, raw times summed through
 * addTransmissionTime are drained every minute into an efficiency snapshot. A
 * barcode-to-home-transceiver multimap decides which labels a group's transmission reached;
 * initializeCache loads it, and the two cache methods and the tracking step lock it while they use
 * it.
 */
package se.tortevio.plframetransmission;

import com.google.common.base.Stopwatch;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.infrastructure.ModulationType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.protocol.ProtocolType;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.timeline.service.StoreTimelineService;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.jpa.entity.PricerLabelHomeTransceivers;
import se.tortevio.jpa.entity.transmissiontime.TrxTransmissionTimeDailyEntity;
import se.tortevio.jpa.entity.transmissiontime.TrxTransmissionTimeDailyEntityPK;
import se.tortevio.jpa.entity.transmissiontime.TrxTransmissionTimeTotalEntity;
import se.tortevio.jpa.entity.transmissiontime.TrxTransmissionTimeTotalEntityPK;
import se.tortevio.jpa.repositories.PricerLabelRepository;
import se.tortevio.jpa.repositories.transmissiontime.TrxTransmissionTimeDailyRepository;
import se.tortevio.jpa.repositories.transmissiontime.TrxTransmissionTimeTotalRepository;

@Service("TransmissionTimeCounterService")
public class TransmissionTimeCounterServiceImpl implements TransmissionTimeCounterService {

    private static final Logger logger = LogManager.getLogger(TransmissionTimeCounterServiceImpl.class);

    /**
     * One day format serves both the queued element dates and the purge cutoff, so daily rows and
     * the cutoff are written as the same kind of yyyy-MM-dd string. FastDateFormat can be shared
     * between threads.
     */
    private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Sum of the values reported through addTransmissionTime since the last per-minute snapshot.
     * The atomic add and getAndSet let reporters and the scheduler run at the same time without
     * losing updates.
     */
    private volatile AtomicLong accumulatedTime = new AtomicLong(0);

    private final ServerStatusServiceInternal serverStatusService;
    private final TransmissionTimeUpdateQueue updateQueueHandler;
    private final TrxTransmissionTimeTotalRepository transmissionTimeTotalRepository;
    private final TrxTransmissionTimeDailyRepository transmissionTimeDailyRepository;
    private final SystemParameterInternal systemSettings;
    private final PricerLabelTimelineService labelTimelineService;
    private final PricerLabelRepository labelRepository;
    private final DeviceCapabilityReader deviceCapabilityReader;
    private final StoreTimelineService storeTimelineService;

    /**
     * Maps each label barcode to its home transceiver keys, which are compared against TrxGroup
     * address keys when tracking transmissions. HashMultimap is not thread-safe, so the remove,
     * update and tracking paths lock on this object. replaceValues swaps in a new set for a
     * barcode instead of adding to the old one.
     */
    private final Multimap<ValidESLBarcode, String> barcodeToHomeTrx = HashMultimap.create();

    @Autowired
    public TransmissionTimeCounterServiceImpl(ServerStatusServiceInternal serverStatusService,
                                              TransmissionTimeUpdateQueue updateQueueHandler,
                                              TrxTransmissionTimeTotalRepository transmissionTimeTotalRepository,
                                              TrxTransmissionTimeDailyRepository transmissionTimeDailyRepository,
                                              SystemParameterInternal systemSettings,
                                              PricerLabelTimelineService labelTimelineService,
                                              PricerLabelRepository labelRepository,
                                              DeviceCapabilityReader deviceCapabilityReader,
                                              StoreTimelineService storeTimelineService) {
        super();
        this.serverStatusService = serverStatusService;
        this.updateQueueHandler = updateQueueHandler;
        this.transmissionTimeTotalRepository = transmissionTimeTotalRepository;
        this.transmissionTimeDailyRepository = transmissionTimeDailyRepository;
        this.systemSettings = systemSettings;
        this.labelTimelineService = labelTimelineService;
        this.labelRepository = labelRepository;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.storeTimelineService = storeTimelineService;
    }

    @Override
    public void addTransmissionTime(long timeElapsed) {
        // Lock-free; a value added just after a snapshot's getAndSet is counted in the next
        // minute.
        accumulatedTime.addAndGet(timeElapsed);
    }

    /**
     * Scheduled task: records the transmission efficiency snapshot every minute
     */
    @Override
    @Scheduled(initialDelay = 60000, fixedDelay = 60000)
    public void recordTransmissionEfficiency() {
        // getAndSet(0) reads and resets in one step, so nothing reported during this call is lost
        // or counted twice. The sum is divided by 600000 and rounded half up. For example, a sum
        // of 1500000 gives 2.5, which rounds to 3, and any sum below 300000 gives 0.
        int efficiency = Math.round(accumulatedTime.getAndSet(0) / 600000f);
        // The snapshot time is stored in whole epoch seconds.
        long epochtime = System.currentTimeMillis() / 1000L;

        serverStatusService.setMinuteSnapshotValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_EFFICIENCY, efficiency, epochtime);
    }

    @Override
    public void queueTransmissionTime(TrxGroup trxGroup, ProtocolSpecification protocolSpecification, Long transmissionTime) {
        // The date is fixed here, when the transmission ends, not when the element is processed.
        // An element handled after midnight therefore still counts toward the day it was queued.
        // getType() supplies the modulation type carried in the element.
        updateQueueHandler.enqueue(trxGroup, protocolSpecification.getType(), protocolSpecification.getProtocolType(),
                transmissionTime, dateFormat.format(Calendar.getInstance().getTime()));
    }

    @Override
    @Transactional
    public void initializeCache() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Loads every stored label's home transceiver set. Because replaceValues is used, a
        // barcode that appears in more than one row ends up with the set from its last row.
        labelRepository.findAllPricerLabelHomeTransceivers().forEach(homeTrx -> barcodeToHomeTrx.replaceValues(
                ValidESLBarcode.createFromSafeSource(homeTrx.getBarcode()), homeTrx.getHomeTrxSet()));
        logger.info("L46158 : Label transmission time tracking cache initialized in {} ms", stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
    }

    @Override
    public void removeLabelFromCache(ValidESLBarcode barcode) {
        synchronized (barcodeToHomeTrx) {
            barcodeToHomeTrx.removeAll(barcode);
        }
    }

    @Override
    public void updateTransmissionTime(ValidESLBarcode barcode, String encodedHomeTrxList) {
        synchronized (barcodeToHomeTrx) {
            // A null or empty list removes the label from the cache, so it matches no group.
            // Otherwise the list is parsed and replaces the whole previous set rather than merging
            // into it.
            if (StringUtils.isEmpty(encodedHomeTrxList)) {
                barcodeToHomeTrx.removeAll(barcode);
            } else {
                PricerLabelHomeTransceivers homeTrx = PricerLabelHomeTransceivers.fromUnencodedHomeTrxList(barcode.getBarcode(), encodedHomeTrxList);
                barcodeToHomeTrx.replaceValues(barcode, homeTrx.getHomeTrxSet());
            }
        }
    }

    /**
     * Credits the transmission to each cached label whose home transceivers overlap the group's
     * address keys. It also records communication when the label's protocol matches the
     * transmission, then reports non-zero counts to the store timeline. For example, with 100
     * cached labels, 40 with a home transceiver in the group and 25 of those matching the
     * protocol, the store receives 40 transmitted and 25 communicated out of 100.
     */
    private void trackLabelTransmission(TransmissionTimeUpdateQueue.TransmissionTimeUpdateQueueElement element) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        int numTotalLabels;
        // Atomic counters are used because the lambda cannot change local ints; all increments
        // happen on one thread under the lock.
        final AtomicInteger numTransmittedLabels = new AtomicInteger();
        final AtomicInteger numCommunicatedLabels = new AtomicInteger();

        // The whole scan, per-label timeline calls included, holds the cache lock, so removals and
        // updates wait until it finishes. asMap() groups the values by barcode, so each label is
        // visited once.
        synchronized (barcodeToHomeTrx) {
            barcodeToHomeTrx.asMap().forEach((barcode, address) -> {
                if (CollectionUtils.containsAny(address, element.getTrxGroup().getAddressKeys())) {
                    labelTimelineService.addTransmissionBlock(barcode, element.getTransmissionTime());
                    numTransmittedLabels.getAndIncrement();

                    if (matchesProtocol(barcode, element.getProtocolType(), element.getModulationType())) {
                        labelTimelineService.addCommunicationBlock(barcode, element.getTransmissionTime());
                        numCommunicatedLabels.getAndIncrement();
                    }
                }
            });

            // Counted inside the lock so that the total matches the set just scanned.
            numTotalLabels = barcodeToHomeTrx.keySet().size();
        }

        // Skipped when no label was reached, so a group with no cached labels adds nothing to the
        // store totals.
        if (numTransmittedLabels.get() != 0) {
            storeTimelineService.increaseTotalLabelTransmission(numTransmittedLabels.get(), element.getTransmissionTime(), numTotalLabels);
        }

        if (numCommunicatedLabels.get() != 0) {
            storeTimelineService.increaseTotalLabelCommunication(numCommunicatedLabels.get(), element.getTransmissionTime(), numTotalLabels);
        }

        logger.debug("L46156 : Completed label transmission time tracking for all {} labels in {} ms", numTotalLabels, stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Tells whether a label could have received a transmission sent with the given protocol and
     * modulation. Both values must equal those of the label's default driver protocol, or else
     * those of its fallback when one exists. A match on only one of the two values counts as no
     * match.
     */
    boolean matchesProtocol(ValidESLBarcode barcode, ProtocolType protocolType, ModulationType modulationType) {
        ProtocolSpecification labelProtocol = deviceCapabilityReader.getDefaultDriver(barcode).getProtocol();

        if (protocolType == labelProtocol.getProtocolType() && modulationType == labelProtocol.getType()) {
            return true;
        }

        if (labelProtocol.getFallback() != null) {
            ProtocolType altProtocolType = labelProtocol.getFallback().getProtocolType();
            ModulationType altModulationType = labelProtocol.getFallback().getType();

            return protocolType == altProtocolType && modulationType == altModulationType;
        }

        return false;
    }

    /**
     * Applies one queued element in a single transaction: the store timeline block, then label
     * tracking, then the per-transceiver rows. An exception anywhere rolls back the transaction,
     * and the consumer loop logs it and moves on.
     */
    @Transactional
    @Override
    public void updateTransmissionTime(TransmissionTimeUpdateQueue.TransmissionTimeUpdateQueueElement element) {
        Long transmissionTime = element.getTransmissionTime();
        ProtocolType protocolType = element.getProtocolType();
        String date = element.getDate();
        // One key per transceiver address, so with the TrxGroup limit this is at most 12.
        int trxCount = element.getTrxGroup().getAddressKeys().size();

        storeTimelineService.addTransmissionBlock(element.getModulationType(), element.getProtocolType(), trxCount, transmissionTime);
        trackLabelTransmission(element);

        for (String trxAddress : element.getTrxGroup().getAddressKeys()) {
            // Totals are keyed only by transceiver address key and protocol type. Transmissions
            // with different modulation types but the same protocol type therefore add to the same
            // row.
            TrxTransmissionTimeTotalEntityPK totalPK = new TrxTransmissionTimeTotalEntityPK(trxAddress, protocolType);
            TrxTransmissionTimeTotalEntity total = transmissionTimeTotalRepository.findOne(totalPK);

            // A new row is inserted the first time. Otherwise the managed entity returned by
            // findOne is increased in place and written at commit, with no explicit save.
            if (total == null) {
                transmissionTimeTotalRepository.save(new TrxTransmissionTimeTotalEntity(totalPK, transmissionTime));
            } else {
                total.increaseTransmissionTime(transmissionTime);
            }

            // Daily rows add the queued date to the key, giving one row per address, protocol type
            // and day; purgeOldTransmissionTimes later removes these rows.
            TrxTransmissionTimeDailyEntityPK dailyPK = new TrxTransmissionTimeDailyEntityPK(trxAddress, protocolType, date);
            TrxTransmissionTimeDailyEntity daily = transmissionTimeDailyRepository.findOne(dailyPK);

            if (daily == null) {
                transmissionTimeDailyRepository.save(new TrxTransmissionTimeDailyEntity(dailyPK, transmissionTime));
            } else {
                daily.increaseTransmissionTime(transmissionTime);
            }
        }
    }

    @Override
    @Transactional
    public void purgeOldTransmissionTimes() {
        int purgeDays = systemSettings.getInt(SystemParameters.SYSTEMPURGE_TRANSMISSION_TIME_DAYS);

        // A setting of zero or less turns purging off.
        if (purgeDays <= 0) {
            return;
        }

        logger.debug("L45599 : Removing trx/trxGroup transmission time daily entries older than {} days", purgeDays);

        // The cutoff is now minus purgeDays days, formatted as the same day string the daily rows
        // use; with purgeDays 30 it is the date 30 days before today. The repository decides which
        // rows fall on which side of that day.
        GregorianCalendar currentDate = new GregorianCalendar();
        currentDate.add(Calendar.DATE, -purgeDays);
        transmissionTimeDailyRepository.purgeOldData(dateFormat.format(new Timestamp(currentDate.getTimeInMillis())));
    }
}
