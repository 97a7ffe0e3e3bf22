/*
 * Keeps a cached view of the server's licenses. build reads every stored license entity, decrypts
 * it and sorts each key into active, expired or invalid sets by store, chain and expiry checks. It
 * then folds feature values into a per-feature maximum. The finished snapshot replaces the old one
 * in the volatile cache field, and readers such as getFeatureValue use whichever snapshot is
 * current. Every change (add, remove, remove all, and the daily scheduled rebuild) goes through
 * the repository, rebuilds the cache and then calls the registered listeners. The constructor
 * builds the cache before it checks whether the server runs on the fallback default license.
 */
package se.tortevio.license;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esllicense.EslLicenseService;
import se.tortevio.jpa.entity.LicenseEntity;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.LicenseRepository;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

/**
 * The server can have several licenses. Some are expired and some are not. In order to calculate which features
 * and corresponding feature value the server has we check all licenses and pick the highest for each feature.
 *
 */
@Service("LicenseService")
public class LicenseServiceImpl implements LicenseServiceInternal, EslLicenseService, GeneratesDiagnosticsInfo {

    private static final Logger log = LogManager.getLogger(LicenseServiceImpl.class);

    /**
     * Negative id given to the fallback key from createDefaultLicense; checkForValidLicense treats
     * a single active key with a negative licenseId as meaning the server is unlicensed.
     */
    private static final int DEFAULT_LICENSE_ID = -17;

    /**
     * Negative id placed on the placeholder key that build records for an entity that could not be
     * decrypted or has no version.
     */
    private static final int INVALID_LICENSE_ID = -18;

    private static final String INVALID_LICENSE_VERSION = "-1";

    private static final String DEFAULT_LICENSE_VERSION = "0";

    /**
     * Set by the public constructor; build needs all three collaborators.
     */
    private LicenseRepository repo;

    private SystemParameterInternal params;

    private ServerAlertServiceInternal serverAlertService;

    @Data
    private static class LicenseCache {

        /**
         * All active licenses found.
         */
        private Set<LicenseKey> allActiveLicenses = new HashSet<>();

        /**
         * All non-active licenses found.
         */
        private Set<LicenseKey> allNonActiveLicenses = new HashSet<>();

        /**
         * Invalid entries
         */
        private Set<LicenseKey> allInvalidLicenses = new HashSet<>();

        /**
         * A cache of all valid license features on this server for faster lookups.
         */
        private Map<LicenseFeature, Long> valueCache = new HashMap<>();

    }

    /**
     * The license cache with license data.
     */
    private volatile LicenseCache cache = new LicenseCache();

    /**
     * Listeners that will be notified upon a new license.
     */
    private final List<LicenseChangedCallback> notify = Collections.synchronizedList(new ArrayList<>());

    /**
     * The order matters: the collaborators must be assigned before init, because build reads
     * params, repo and serverAlertService. init must fill the cache before checkForValidLicense
     * inspects the active set.
     */
    @Autowired
    public LicenseServiceImpl(LicenseRepository repo, SystemParameterInternal params,
            ServerAlertServiceInternal serverAlertService) {
        this.repo = repo;
        this.params = params;
        this.serverAlertService = serverAlertService;
        init();
        checkForValidLicense();
    }

    @Override
    public void checkForValidLicense() {
        ServerAlert alert = new ServerAlert(AlertSeverity.ERROR, AlertName.License, false,
                "alert.license.unlicensed");
        // The error alert is raised only when the single active key has a negative id, which is
        // the fallback from createDefaultLicense. One real key, or more than one active key,
        // removes it instead.
        if (cache.getAllActiveLicenses().size() == 1 && cache.getAllActiveLicenses().iterator().next()
                .getLicenseId() < 0) {
            serverAlertService.addOrRemoveAlert(alert);
        } else {
            serverAlertService.removeAlert(alert);
        }
    }

    /**
     * Skips init, so the cache stays empty and every feature value reads as 0 until init is called
     * with the fields set.
     */
    LicenseServiceImpl() {

    }

    void init() {
        cache = build();
    }

    private void notifyListeners() {
        // Iterating a synchronizedList requires holding its own lock; an addListener call made
        // during notification waits until every callback has run.
        synchronized (notify) {
            notify.forEach(LicenseChangedCallback::licenseChanged);
        }
    }

    @Override
    public void addListener(LicenseChangedCallback callback) {
        notify.add(callback);
    }

    @Override
    public LicenseKey getChainLicense() {
        LicenseKey license = null;

        // Among active keys that carry a chain hash, keeps the one with the latest expiry. On
        // equal expiry the first key met wins, and set iteration order is unspecified. With no
        // such key the result is null.
        for (LicenseKey key : getAllActiveLicenseKeys()) {
            if (key.getChainHash() != null) {
                if (license == null) {
                    license = key;
                } else if (key.getExpiryDate().after(license.getExpiryDate())) {
                    license = key;
                }
            }
        }

        return license;
    }

    /**
     * Merges source into result, keeping the maximum value per feature and recursing into each
     * feature's own dependencies. Example: source {A=2}, A depends on {B=1}, and result already
     * holds {B=3}; A is set to 2 and B stays 3.
     */
    private void addFeatureDependencies(Map<LicenseFeature, Long> source, Map<LicenseFeature, Long> result) {
        source.forEach((feature, value) -> {
            Long existing = result.get(feature);
            if (existing == null || existing < value) {
                //We only add the value if it doesnt exist or it is higher than the current value.
                result.put(feature, value);
            }
            //Always process the features dependencies even if the current feature doesnt have the highest id. otherwise
            //we might not have all feature dependencies.
            addFeatureDependencies(feature.getFeatureDependencies(), result);
        });
    }

    /**
     * Replaces the key's feature map with the expanded one, so later steps in build see
     * dependencies as ordinary features.
     */
    private void addFeatureDependencies(LicenseKey key) {
        Map<LicenseFeature, Long> result = new HashMap<>();
        addFeatureDependencies(key.getLicenseFeatures(), result);
        key.setLicenseFeatures(result);

    }

    private LicenseCache build() {
        LicenseCache newCache = new LicenseCache();
        // Read once per build; every stored key's store and chain ids are compared to these
        // strings.
        String storeUuid = params.getString(SystemParameters.STORE_UUID);
        String chainUuid = params.getString(SystemParameters.CHAIN_UUID);
        StreamSupport.stream(repo.findAll().spliterator(), false).forEach(entity -> {
            // A fresh LicenseCryptoUtils is used per entity; a null result or a missing version
            // marks the entity invalid.
            LicenseKey key = new LicenseCryptoUtils().decrypt(entity);
            if (key == null || key.getVersion() == null) {
                // The placeholder keeps only the entity id, so getAllInvalidLicenseKeys can still
                // report which stored entity failed.
                newCache.getAllInvalidLicenses().add(
                        new LicenseKey(INVALID_LICENSE_VERSION, (long) INVALID_LICENSE_ID, entity.getId(), null, null,
                                null, null, null, null, null, null, null));
                log.warn("L80213 : License with id: {} is not valid. Continuing with next.", entity.getId());
            } else {
                // Dependencies are expanded before classification, so active, expired and
                // wrong-store keys all hold their full feature set.
                addFeatureDependencies(key);
                key.setLicenseEntityId(entity.getId());
                // A key bound to neither store nor chain lands in none of the three sets.
                if (key.getChainId() == null && key.getStoreId() == null) {
                    log.warn("L44404 : License with id: {} without store id and chain id. Continuing with next.", key
                            .getLicenseId());
                    return;
                }
                // Store and chain are checked independently, so a key carrying both ids must match
                // both. Both comparisons use exact equals.
                if (key.getStoreId() != null && !key.getStoreId().equals(storeUuid)) {
                    newCache.getAllInvalidLicenses().add(key);
                    log.warn("L67481 : License with id: {} not for this store. Continuing with next.", key
                            .getLicenseId());
                    return;
                }
                if (key.getChainId() != null && !key.getChainId().equals(chainUuid)) {
                    newCache.getAllInvalidLicenses().add(key);
                    log.warn("L44405 : License with id: {} not for this chain. Continuing with next.", key
                            .getLicenseId());
                    return;
                }
                // Expiry is compared with the time of this build. A key that expires between
                // rebuilds stays active until the next build runs.
                if (key.getExpiryDate().getTime() < System.currentTimeMillis()) {
                    newCache.getAllNonActiveLicenses().add(key);
                    log.warn("L67482 : License with id: {} has expired. Continuing with next.", key.getLicenseId());
                    return;
                }
                newCache.getAllActiveLicenses().add(key);
            }
        });
        // The fallback is added only when no stored key is active or expired, so a store holding
        // only invalid entries still gets it.
        if (newCache.getAllActiveLicenses().isEmpty() && newCache.getAllNonActiveLicenses().isEmpty()) {
            newCache.getAllActiveLicenses().add(createDefaultLicense());
        }
        // Process all active licenses for active features
        newCache.getAllActiveLicenses().forEach(key -> key.getLicenseFeatures().entrySet().forEach(x -> {
            // For each feature, the highest value across all active keys wins. Example: one key
            // has F=5 and another F=10, so the cache ends with F=10.
            Long value = newCache.getValueCache().get(x.getKey());
            if (value == null || value < x.getValue()) {
                newCache.getValueCache().put(x.getKey(), x.getValue());
            }
        }));
        // Process all non-active license to check for features that willExpire is false which makes the feature work
        // anyway.
        ServerAlert alert = new ServerAlert(AlertSeverity.WARNING, AlertName.License, true,
                "alert.message.license.expired.feature.used");
        // The expired-feature warning is cleared first and added again below only if some expired
        // feature still raises a value, so it reflects this build alone.
        serverAlertService.removeAlert(alert);
        newCache.getAllNonActiveLicenses().forEach(
                key -> key.getLicenseFeatures().forEach((feature, value) -> {
                    Long existing = newCache.getValueCache().get(feature);
                    // Expired keys contribute only features whose willExpire is false, and only
                    // when they beat the current value. Example: active F=2 and an expired
                    // non-expiring F=4 give F=4 plus the warning.
                    if (!feature.isWillExpire()) {
                        if (existing == null || existing < value) {
                            newCache.getValueCache().put(feature, value);
                            serverAlertService.addOnlyAlert(alert);
                            log.info("L44695 : Expired feature in use: {}", feature);
                        }
                    }
                }));
        newCache.getValueCache().forEach((feature, value) -> log.info("L44497 : Feature: {}, Value: {}", feature,
                value));
        return newCache;
    }

    @Override
    @Scheduled(cron = "0 7 0 * * ?")
    public void rebuildLicense() {
        // Spring's six-field cron runs this every day at 00:07:00 in server time.
        cache = build();
        notifyListeners();
    }

    @Override
    public Set<LicenseFeatureInfo> getLicenseFeatures() {
        Set<LicenseFeatureInfo> set = new HashSet<>();
        // A new set is built on each call, so callers can change it without touching the cache.
        cache.getValueCache().forEach((feature, value) -> set.add(new LicenseFeatureInfo(feature, value)));
        return set;
    }

    @Override
    public Set<LicenseKey> getAllActiveLicenseKeys() {
        // Each accessor returns an immutable copy of the current snapshot's set.
        return new ImmutableSet.Builder<LicenseKey>().addAll(cache.getAllActiveLicenses()).build();
    }

    @Override
    public Set<LicenseKey> getAllNonActiveLicenseKeys() {
        return new ImmutableSet.Builder<LicenseKey>().addAll(cache.getAllNonActiveLicenses()).build();
    }

    @Override
    public Set<LicenseKey> getAllInvalidLicenseKeys() {
        return new ImmutableSet.Builder<LicenseKey>().addAll(cache.getAllInvalidLicenses()).build();
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Any positive value counts; an absent feature reads as 0 and so is not held.
        return getFeatureValue(feature) > 0L;
    }

    @Override
    public long getFeatureValue(LicenseFeature feature) {
        Long value = cache.getValueCache().get(feature);
        if (value == null) {
            return 0L;
        }
        return value;
    }

    @Override
    @Transactional(readOnly = false)
    public void removeLicense(Long id) {
        // The delete happens before the rebuild so that build, which reads the repository, no
        // longer sees the removed entity.
        repo.delete(id);
        cache = build();
        notifyListeners();
    }

    @Override
    @Transactional(readOnly = false)
    public void removeAllLicenses() {
        repo.deleteAll();
        cache = build();
        notifyListeners();
    }

    @Override
    @Transactional(readOnly = false)
    public LicenseAddResponse addLicense(String license) {
        // The checks match build's, but each failure returns its own response and nothing is saved
        // unless all pass. Expiry is not checked here, so an expired key is saved and then lands
        // in the non-active set.
        if (license == null) {
            return LicenseAddResponse.INVALID_LICENSE;
        }
        LicenseEntity entity = new LicenseEntity(license, new Date());
        LicenseKey key = new LicenseCryptoUtils().decrypt(entity);
        if (key == null) {
            return LicenseAddResponse.DECRYPTION_ERROR;
        }
        if (key.getChainId() == null && key.getStoreId() == null) {
            return LicenseAddResponse.INVALID_LICENSE;
        }
        // Store and chain ids are compared ignoring case here.
        if (key.getStoreId() != null && !key.getStoreId().equalsIgnoreCase(
                params.getString(SystemParameters.STORE_UUID))) {
            return LicenseAddResponse.STORE_ID_DOES_NOT_MATCH;
        }
        if (key.getChainId() != null && !key.getChainId().equalsIgnoreCase(
                params.getString(SystemParameters.CHAIN_UUID))) {
            return LicenseAddResponse.CHAIN_ID_DOES_NOT_MATCH;
        }
        // The encrypted value is ok.
        repo.save(entity);
        // The cache is rebuilt from the repository, so the new key is classified only by build's
        // rules.
        cache = build();
        notifyListeners();
        return LicenseAddResponse.SUCCESS;
    }

    /**
     * Builds the fallback key for this store with a negative id, which checkForValidLicense reads
     * as unlicensed.
     */
    private LicenseKey createDefaultLicense() {
        LicenseKey key = new LicenseKey();
        key.setVersion(DEFAULT_LICENSE_VERSION);
        key.setLicenseId((long) DEFAULT_LICENSE_ID);
        key.setLicenseEntityId((long) DEFAULT_LICENSE_ID);
        key.setCreatedBy("Pricer AB Server Auto License");
        key.setLicensee("Unlicensed Server Software");
        key.setStoreId(params.getString(SystemParameters.STORE_UUID));
        key.setStoreHash(new byte[0]);
        key.setCreationDate(new Date());
        key.setExpiryDate(new Date(2046009600000L));
        // Features that extended functionality depends on are left out, as are the four listed
        // features. The update speed feature gets 50 and every other feature gets 1.
        List<LicenseFeature> dependentFeatures = LicenseFeature.FEATURE_EXTENDED_FUNCTIONALITY
                .getFeatureDependencies().keySet().stream().collect(Collectors.toList());

        for (LicenseFeature feature : LicenseFeature.values()) {
            //Skip features that are dependencies of the extended functionality feature.
            if (dependentFeatures.contains(feature)) {
                continue;
            }
            switch (feature) {
            case FEATURE_EXTENDED_FUNCTIONALITY:
            case FEATURE_DEVELOPER_FUNCTIONALITY:
            case FEATURE_PARTNER_API_4_7:
            case FEATURE_PARTNER_API_5_0:
                //Do not add the above features to the default license.
                break;
            case HIDDEN_FEATURE_UPDATE_SPEED:
                key.addFeature(feature, 50L);
                break;
            default:
                key.addFeature(feature, 1L);
                break;
            }
        }
        return key;
    }

    @Override
    public void addDiagnosticsInfo(DiagnosticsInfo diagInfo) {
        // Reports the feature values from the current cache snapshot.
        diagInfo.addLicenseInfo(getLicenseFeatures());
    }

}
