/*
 * Keeps two persisted barcode sets, labels added to fingerprint calibration and labels removed
 * from it, plus a 15-minute in-memory copy of the store fingerprint fetched from the cloud. remove
 * moves a barcode from the added set to the removed set. getFingerprintBarcodes snapshots both
 * sets, and deleteFingerprintBarcodes later clears exactly those entries, so a caller can read,
 * process, then delete without losing barcodes recorded in between. The methods declared by the
 * base interface are synchronized on the instance; getFingerprintBarcodes and
 * deleteFingerprintBarcodes are not.
 */
package se.tortevio.pricerlabel.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.jpa.entity.FingerprintCalibration;
import se.tortevio.jpa.entity.FingerprintRemove;
import se.tortevio.jpa.repositories.FingerprintCalibrationRepository;
import se.tortevio.jpa.repositories.FingerprintRemoveRepository;

@Service(value = "PricerLabelFingerprintCalibrationService")
public class PricerLabelFingerprintCalibrationServiceImpl implements PricerLabelFingerprintCalibrationServiceInternal {

    private static final Logger logger = LogManager.getLogger(PricerLabelFingerprintCalibrationServiceImpl.class);

    private final FingerprintCalibrationRepository fingerprintCalibrationRepository;
    private final FingerprintRemoveRepository fingerprintRemoveRepository;

    private final CloudApiServiceInternal cloudApiService;

    /**
     * Cache state, read and written only by the two synchronized cloud-fingerprint methods.
     */
    private StoreFingerprint cachedFingerprint;
    private long cacheTimestamp;

    @Autowired
    public PricerLabelFingerprintCalibrationServiceImpl(final FingerprintRemoveRepository fingerprintRemoveRepository, final CloudApiServiceInternal cloudApiService, final FingerprintCalibrationRepository fingerprintCalibrationRepository) {
        this.fingerprintRemoveRepository = fingerprintRemoveRepository;
        this.cloudApiService = cloudApiService;
        this.fingerprintCalibrationRepository = fingerprintCalibrationRepository;
    }

    @Override
    @Transactional(readOnly = false)
    public void deleteFingerprintBarcodes(final FingerprintBarcodes fingerprintBarcodes) {
        // Deletes by building a new entity from each barcode, so the repository matches rows by
        // the entity's identity rather than by a loaded instance.
        fingerprintBarcodes.getAdded().forEach(b -> fingerprintCalibrationRepository.delete(new FingerprintCalibration(b)));
        fingerprintBarcodes.getRemoved().forEach(b -> fingerprintRemoveRepository.delete(new FingerprintRemove(b)));
    }

    @Override
    @Transactional(readOnly = true)
    public FingerprintBarcodes getFingerprintBarcodes() {
        // Both sets are read within one read-only transaction.
        List<ValidESLBarcode> addedList = StreamSupport.stream(fingerprintCalibrationRepository.findAll().spliterator(), false).map(FingerprintCalibration::getBarcode).collect(Collectors.toList());
        List<ValidESLBarcode> removedList = StreamSupport.stream(fingerprintRemoveRepository.findAll().spliterator(), false).map(FingerprintRemove::getBarcode).collect(Collectors.toList());
        return new FingerprintBarcodes(addedList, removedList);
    }

    @Override
    @Transactional(readOnly = true)
    public synchronized List<ValidESLBarcode> getAllAdded() {
        return StreamSupport.stream(fingerprintCalibrationRepository.findAll().spliterator(), false).map(FingerprintCalibration::getBarcode).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public synchronized List<ValidESLBarcode> getAllRemoved() {
        return StreamSupport.stream(fingerprintRemoveRepository.findAll().spliterator(), false).map(FingerprintRemove::getBarcode).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = false)
    public synchronized void add(final ValidESLBarcode barcode) {
        fingerprintCalibrationRepository.save(new FingerprintCalibration(barcode));
    }

    @Override
    @Transactional(readOnly = false)
    public synchronized void remove(final ValidESLBarcode barcode) {
        // The barcode leaves the added set and enters the removed set in the same transaction.
        fingerprintCalibrationRepository.delete(new FingerprintCalibration(barcode));
        fingerprintRemoveRepository.save(new FingerprintRemove(barcode));
    }

    @Override
    @Transactional(readOnly = false)
    public synchronized void removeAdded(final List<ValidESLBarcode> added) {
        // Unlike remove, this does not record the barcodes in the removed set.
        added.forEach(b -> fingerprintCalibrationRepository.delete(new FingerprintCalibration(b)));
    }

    @Override
    public synchronized StoreFingerprint getCloudFingerprint() {
        // The cache lives 15 * 60 * 1000 = 900000 ms. A fingerprint fetched at time T is served
        // until T + 900000; the first call after that fetches again.
        if (cachedFingerprint == null || cacheTimestamp + (15 * 60 * 1000) < System.currentTimeMillis()) {
            Optional<StoreFingerprint> fingerprintOptional = cloudApiService.getFingerprintState();
            if (!fingerprintOptional.isPresent()) {
                // An absent cloud answer returns an empty fingerprint without caching it, so the
                // next call retries. An expired cached value is kept but not returned.
                return new StoreFingerprint(new ArrayList<>(), new ArrayList<>());
            } else {
                cachedFingerprint = fingerprintOptional.get();
                cacheTimestamp = System.currentTimeMillis();
            }
        }
        return cachedFingerprint;
    }

    @Override
    public synchronized void invalidateCloudFingerprint() {
        // A null value plus a zero timestamp forces a fetch on the next getCloudFingerprint call.
        cachedFingerprint = null;
        cacheTimestamp = 0;
    }
}
