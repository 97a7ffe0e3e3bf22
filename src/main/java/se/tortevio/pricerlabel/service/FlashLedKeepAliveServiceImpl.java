/*
 * Keeps an in-memory registry of ESL barcodes enrolled in LED keep-alive and mirrors it to the
 * database through dbService. Each barcode has an expiry in epoch milliseconds. register and
 * unregister change the registry and queue per-label setup requests. sendBroadcast queues
 * group-wide keep-alive frames for the transmission groups that hold registered labels.
 * cleanRegistry turns expired entries into pending removals, and keepAliveSetupAck drops a pending
 * entry once its label acknowledges. Three collections share one read/write lock, and loadRegistry
 * rebuilds them from stored rows once after injection.
 */
package se.tortevio.pricerlabel.service;

import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.concurrent.BackgroundJobDispatcher;
import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.LedInformation;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.posttransmission.FlashLedStatsJob;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAlive;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.storeinformation.StoreInformationServiceInternal;

@Service("FlashLedKeepAliveService")
public class FlashLedKeepAliveServiceImpl implements FlashLedKeepAliveService, LedInformation {
    private static final Logger logger = LogManager.getLogger(FlashLedKeepAliveServiceImpl.class);

    /**
     * Evaluates to -1800; sendBroadcast passes it together with 0 to isWithinBusinessHours to
     * decide whether a broadcast may go out.
     */
    private static final int businessHoursOffset = -30 * 60;

    /**
     * Primary index: a barcode counts as registered exactly when it is a key here, including
     * barcodes that are pending removal.
     */
    private final Map<ValidESLBarcode, Long> validUntilByBarcode = new HashMap<>();
    /**
     * Registered barcodes whose keep-alive has been switched off but whose removal is not yet
     * final; every mutation keeps this a subset of the keys of validUntilByBarcode.
     */
    private final Set<ValidESLBarcode> pendingRemoval = new HashSet<>();
    /**
     * Holds the same pairs as validUntilByBarcode, keyed by expiry; every put or remove on one is
     * matched on the other. TreeMultimap sorts keys ascending, so the first key is the earliest
     * expiry, which cleanRegistry relies on to stop early.
     */
    private final SortedSetMultimap<Long, ValidESLBarcode> barcodesByValidUntil = TreeMultimap.create();

    private final FlashLedKeepAliveDbService dbService;
    private final PricerLabelValidationService validationService;
    private final SystemParameterInternal systemParameters;
    private final PLRequestQueue requestQueue;
    private final StoreInformationServiceInternal storeInformation;
    private final LicenseServiceInternal licenseService;
    private final InfrastructureServiceInternal infrastructureService;
    private final PricerLabelTimelineService timelineService;

    /**
     * Guards all three collections: queries and sendBroadcast take the read lock, and every
     * mutation takes the write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    @Autowired
    public FlashLedKeepAliveServiceImpl(final FlashLedKeepAliveDbService dbService,
                                        final PricerLabelValidationService validationService,
                                        final SystemParameterInternal systemParameters,
                                        final PLRequestQueue requestQueue,
                                        final StoreInformationServiceInternal storeInformation,
                                        final BackgroundJobDispatcher dispatcher,
                                        final LicenseServiceInternal licenseService,
                                        final DeviceCapabilityReaderInternal deviceCapabilityReader,
                                        final InfrastructureServiceInternal infrastructureService,
                                        final PricerLabelTimelineService timelineService) {
        this.dbService = dbService;
        this.validationService = validationService;
        this.systemParameters = systemParameters;
        this.requestQueue = requestQueue;
        this.storeInformation = storeInformation;
        this.licenseService = licenseService;
        this.infrastructureService = infrastructureService;
        this.timelineService = timelineService;
    }

    /**
     * Rebuilds both indexes from every stored row, keyed by the Date's millisecond time. Rows in
     * REMOVAL_PENDING go back into pendingRemoval, so a removal left unfinished can still be
     * completed by a later setup ACK.
     */
    @PostConstruct
    void loadRegistry() {
        dbService.findAll().forEach(entity -> {
            validUntilByBarcode.put(entity.getBarcode(), entity.getValidUntil().getTime());
            barcodesByValidUntil.put(entity.getValidUntil().getTime(), entity.getBarcode());
            if (entity.getKeepAliveState() == LedKeepAliveState.REMOVAL_PENDING) {
                pendingRemoval.add(entity.getBarcode());
            }
        });
    }

    /**
     * True for any registered barcode, whether or not it is pending removal.
     */
    public boolean contains(final ValidESLBarcode barcode) {
        readLock.lock();
        try {
            return validUntilByBarcode.containsKey(barcode);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * True only for barcodes that are registered and not awaiting removal, that is, those whose
     * keep-alive should be active.
     */
    @Override
    public boolean containsNotPendingRemoval(final ValidESLBarcode barcode) {
        readLock.lock();
        try {
            return validUntilByBarcode.containsKey(barcode) && !pendingRemoval.contains(barcode);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Registers a barcode until validUntil (epoch ms). When sendSetup is true it also queues a
     * setup request that switches keep-alive on, carrying the STRONG_LED parameter and the
     * caller's waiter. It returns false without changes when the license feature is missing, the
     * barcode is a broadcast address, the barcode is already registered and not pending, or
     * validation rejects FLASHING_LED.
     */
    public boolean register(final ValidESLBarcode barcode, final long validUntil, final TransmissionPriority priority, final PLRequestWaiterer waiterer, boolean sendSetup) {
        if (!licenseService.hasFeature(LicenseFeature.FEATURE_ATTENTION_GRABBER)) {
            logger.debug("L44486 : {} Trying to register with Flash Led Keep Alive, no license support for Led, ignoring.", barcode);
            return false;
        }

        if (barcode.isBroadcastESL()) {
            return false;
        }

        storeInformation.verifyBusinessHoursCreated();

        boolean wasPending = false;
        writeLock.lock();
        try {
            // A barcode still pending removal is first dropped from both indexes. Registering it
            // again then starts a fresh entry with the new expiry instead of being refused as a
            // duplicate.
            if (pendingRemoval.contains(barcode)) {
                pendingRemoval.remove(barcode);

                final Long oldValidUntil = validUntilByBarcode.remove(barcode);
                if (oldValidUntil != null) {
                    barcodesByValidUntil.remove(oldValidUntil, barcode);
                }
                wasPending = true;
            }
            // Reached only for an active registration; a second register call never overwrites the
            // existing expiry.
            if (validUntilByBarcode.containsKey(barcode)) {
                logger.trace("L67456 : {} Trying to register ESL for Flash Led keep alive but esl esl is already registered", barcode);
                return false;
            }

            if (!validationService.validate(barcode, EslFeature.FLASHING_LED)) {
                logger.debug("L67460 : {} Trying to register ESL for Flash Led keep alive but esl does not support LED feature", barcode);
                return false;
            }

            validUntilByBarcode.put(barcode, validUntil);
            barcodesByValidUntil.put(validUntil, barcode);
        } finally {
            writeLock.unlock();
        }

        // The database write runs after the lock is released. wasPending selects saveUntil for a
        // barcode that already has a stored row from its earlier registration, and save otherwise.
        if (wasPending) {
            dbService.saveUntil(barcode, validUntil, LedKeepAliveState.OK);
        } else {
            dbService.save(barcode, validUntil, LedKeepAliveState.OK);
        }

        logger.debug("L67468 : {} Sending Flash Led keep alive - Register, valid until: {}", barcode, new Date(validUntil));
        if (sendSetup) {
            final PLRequest request = new PLRequest(PLRequestType.FLASH_LED_KEEP_ALIVE_SETUP, barcode, priority);
            request.addCommandData(new PLRequestTypeDataLEDKeepAliveSetup(true, systemParameters.getBoolean(SystemParameters.STRONG_LED)));
            request.registerWaiter(waiterer);
            requestQueue.enqueue(request);
        }
        return true;
    }

    /**
     * Works in two modes. With pending true, the barcode is only marked for removal, persisted as
     * REMOVAL_PENDING and sent a setup request that switches keep-alive off; it stays registered
     * until keepAliveSetupAck sees the label's ACK. With pending false, it is removed at once, its
     * row is deleted and no request is sent. Returns false only when the barcode is not
     * registered.
     */
    @Override
    public boolean unregister(final ValidESLBarcode barcode, final boolean pending, final TransmissionPriority priority, final PLRequestWaiterer waiterer) {
        writeLock.lock();
        try {
            if (!validUntilByBarcode.containsKey(barcode)) {
                logger.trace("L67459 : {} Trying to unregister ESL for Flash Led keep alive but esl is not registered", barcode);
                return false;
            }

            // A second unregister on a pending barcode returns true without persisting or sending
            // again, so the off request is queued only once.
            if (pendingRemoval.contains(barcode)) {
                logger.debug("L44610 : {} Keep Alive Service already contains esl in pending.", barcode);
                return true;
            }

            if (pending) {
                pendingRemoval.add(barcode);
            } else {
                final Long validUntil = validUntilByBarcode.remove(barcode);
                barcodesByValidUntil.remove(validUntil, barcode);
                pendingRemoval.remove(barcode);
            }
        } finally {
            writeLock.unlock();
        }

        if (pending) {
            dbService.updateState(barcode, LedKeepAliveState.REMOVAL_PENDING);
        } else {
            dbService.delete(barcode);
        }

        logger.debug("L67470 : {} Sending Flash Led keep alive - Unregister", barcode);
        if (pending) {
            final PLRequest request = new PLRequest(PLRequestType.FLASH_LED_KEEP_ALIVE_SETUP, barcode, priority);
            request.addCommandData(new PLRequestTypeDataLEDKeepAliveSetup(false, systemParameters.getBoolean(SystemParameters.STRONG_LED)));
            request.registerWaiter(waiterer);
            requestQueue.enqueue(request);
        }

        return true;
    }

    /**
     * Queues at most two group-wide requests: one for DM groups and one for all other groups, sent
     * as SEGMENT. Nothing is sent when infrastructure is not initialized, the registry is empty or
     * the store is outside the checked business hours.
     */
    @Override
    public void sendBroadcast() {
        if (!infrastructureService.isInitialized()) {
            logger.debug("L46157 : InfraStructureService not yet initialized, cannot send led keep alive broadcast. Will try again in {} minutes", 20);
            return;
        }

        // The read lock is held until the requests are queued and the counters started, so
        // register, unregister and cleanup wait for the broadcast to finish.
        readLock.lock();
        try {
            if (validUntilByBarcode.isEmpty()) {
                return;
            }

            if (!storeInformation.isWithinBusinessHours(businessHoursOffset, 0)) {
                logger.debug("L44381 : Broadcast not sent for LED keep alive because it's trying to send " +
                        "outside of store business hours.");
                return;
            }

            final Set<TrxGroup> d1Groups = new HashSet<>();
            final Set<TrxGroup> dmGroups = new HashSet<>();
            // The groups come from the database rather than from the in-memory registry; every
            // display type other than DM goes into the D1 set.
            for(FlashLedKeepAliveDbService.DisplayTypeTrxGroups groups: dbService.getDisplayTypeTrxGroups()) {
                if (groups.getDisplayType() == EslDisplayType.DM) {
                    dmGroups.addAll(groups.getTrxGroups());
                } else {
                    d1Groups.addAll(groups.getTrxGroups());
                }
            }

            logger.debug("L44583 : Will transmit D1 Keep Alive in {}", d1Groups);
            logger.debug("L45413 : Will transmit DM Keep Alive in {}", dmGroups);
            if (!d1Groups.isEmpty() || !dmGroups.isEmpty()) {
                final boolean strongLed = systemParameters.getBoolean(SystemParameters.STRONG_LED);

                if (!d1Groups.isEmpty()) {
                    requestQueue.enqueue(buildKeepAliveRequest(d1Groups, strongLed, EslDisplayType.SEGMENT));
                }

                if (!dmGroups.isEmpty()) {
                    requestQueue.enqueue(buildKeepAliveRequest(dmGroups, strongLed, EslDisplayType.DM));
                }

                // Every registered barcode gets a flash counter, including barcodes pending
                // removal, because the loop covers all keys of validUntilByBarcode.
                validUntilByBarcode.keySet().forEach(barcode -> {
                    timelineService.startFlashCounter(barcode, strongLed, 1800000L);
                });
            } else {
                logger.warn("L44581 : Internal Error. This should never happen. No trx groups to transmit LED Keep alive in.");
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Builds a request addressed by display type and transmission groups rather than by barcode,
     * at BroadcastLedKeepAlive priority; the fourth data argument is null.
     */
    private PLRequest buildKeepAliveRequest(final Set<TrxGroup> trxGroups, final boolean strongLed, final EslDisplayType eslDisplayType) {
        final PLRequest request = new PLRequest(PLRequestType.FLASH_LED_KEEP_ALIVE,
                TransmissionPriority.BroadcastLedKeepAlive, eslDisplayType);
        request.addCommandData(new PLRequestTypeDataLEDKeepAlive(trxGroups, (short)1800, strongLed, null, eslDisplayType));
        return request;
    }

    /**
     * Spring first runs this 210000 ms (3.5 minutes) after startup, then 5000 ms after each run
     * ends. For each expired registration whose keep-alive is still active, it queues a setup
     * request that disables keep-alive and an LED-off request. The barcode then becomes pending
     * removal in memory and in the database; keepAliveSetupAck deletes the entry later.
     */
    @Scheduled(initialDelay = 3 * 60 * 1000 + 30 * 1000, fixedDelay = 5000)
    public void cleanRegistry() {
        // Checks cheaply under the read lock first. Because keys are sorted, if the earliest
        // expiry is still in the future nothing has expired and the write lock is never taken.
        readLock.lock();
        try {
            if (validUntilByBarcode.isEmpty()) {
                return;
            }

            final Iterator<Long> it = barcodesByValidUntil.keySet().iterator();
            if (it.hasNext() && it.next() > System.currentTimeMillis()) {
                return;
            }
        } finally {
            readLock.unlock();
        }

        // The state can change between releasing the read lock and acquiring the write lock, so
        // emptiness and expiry are checked again here.
        writeLock.lock();
        try {
            if (validUntilByBarcode.isEmpty()) {
                return;
            }

            final Set<Long> times = barcodesByValidUntil.keySet();
            // Keys are visited earliest first, and the loop returns at the first future key. With
            // keys 1000, 2000 and 9000 and a current time of 5000, barcodes under 1000 and 2000
            // are processed and the run ends at 9000.
            for (final Long validUntil : times) {
                if (validUntil > System.currentTimeMillis()) {
                    return;
                }

                final SortedSet<ValidESLBarcode> barcodes = barcodesByValidUntil.get(validUntil);
                for (final ValidESLBarcode barcode : barcodes) {
                    // Barcodes already pending are skipped, so a label whose ACK has not arrived
                    // is not sent new requests on every 5-second run. Only pendingRemoval gains
                    // entries while the maps are being iterated.
                    if (!pendingRemoval.contains(barcode)) {
                        PLRequest request = new PLRequest(PLRequestType.FLASH_LED_KEEP_ALIVE_SETUP, barcode, TransmissionPriority.UpdateBatch);
                        // Both flags are false here: keep-alive is switched off, and the second
                        // flag is false regardless of the STRONG_LED parameter.
                        request.addCommandData(new PLRequestTypeDataLEDKeepAliveSetup(false, false));
                        requestQueue.enqueue(request);

                        final PLRequest ledRequest = new PLRequest(PLRequestType.FLASH_LED, barcode, TransmissionPriority.UpdateBatch);
                        ledRequest.addCommandData(new PLRequestTypeDataLEDOff(FlashLedStatsJob.createOff(barcode)));
                        requestQueue.enqueue(ledRequest);

                        pendingRemoval.add(barcode);
                        dbService.updateState(barcode, LedKeepAliveState.REMOVAL_PENDING);
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Completes a pending removal when the label acknowledges a setup request: the barcode leaves
     * both indexes and pendingRemoval, and its row is deleted. ACKs for barcodes not pending
     * removal, such as the ACK to register's setup request, change nothing.
     */
    @Override
    public void keepAliveSetupAck(ValidESLBarcode barcode) {
        writeLock.lock();
        try {
            logger.debug("L44609 : {} Keep Alive Service receives setup ACK for ESL", barcode);
            if (!pendingRemoval.contains(barcode)) {
                return;
            }

            final Long validUntil = validUntilByBarcode.remove(barcode);
            if (validUntil != null) {
                logger.debug("L67965 : {} Keep Alive Service has ESL as pending removal, removing.", barcode);
                barcodesByValidUntil.remove(validUntil, barcode);
                pendingRemoval.remove(barcode);
                dbService.delete(barcode);
            } else {
                logger.trace("L44597 : {} Trying to register ACK for setup ESL for Flash Led keep alive but esl is not registered",
                        barcode);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Reads the store key code from the PLDBManager singleton, keeps its low 16 bits and flips its
     * lowest bit when strongLed is true. A key code of 6 gives 7 for strong and 6 otherwise; a key
     * code of 7 gives 6 for strong.
     */
    public static short computeLedFlags(final boolean strongLed) {
        final short storeKeyCode = (short) PLDBManager.getInstance().getStoreKeyCode();
        final short ledFlags = (short)(storeKeyCode ^ (strongLed ? 0x1 : 0));
        return ledFlags;
    }
}
