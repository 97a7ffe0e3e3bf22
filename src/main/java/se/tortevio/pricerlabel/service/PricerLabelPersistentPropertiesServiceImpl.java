/*
 * Keeps per-label persistent properties, each row keyed by the label's barcode: homeTrxList,
 * firmware state and version, hardware revision, feature bits, battery state, link, update and
 * display timestamps, last acknowledged protocol, and checked revisions and features. Reads go
 * through the repository, some via findOneCached and some via findOne, and return fixed defaults
 * when the row or field is absent. Writes use one of three routes: a targeted repository update,
 * the entity loaded by findOne and changed through setters inside the transaction, or, for
 * homeTrxList, raw SQL on the caller's connection. Most setter-based writers then put the entity
 * into the CACHE_NAME cache under its barcode, while updateHomeTrxList evicts that key instead.
 * Firmware version, battery and display-update changes also record timeline events.
 */
package se.tortevio.pricerlabel.service;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.basesupport.pojo.globalenum.HardwareState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.mapper.ModelMapper;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEventType;
import se.tortevio.esl.timeline.service.PricerLabelTimelineService;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.EslFirmwareVersion;
import se.tortevio.jpa.entity.PricerLabelPersistentPropertiesEntity;
import se.tortevio.jpa.repositories.PricerLabelPersistentPropertiesRepository;
import se.tortevio.pricerlabel.PricerLabelPersistentProperties;

@Service("PricerLabelPersistentPropertiesService")
public class PricerLabelPersistentPropertiesServiceImpl implements PricerLabelPersistentPropertiesService {

    private static final Logger logger = LogManager.getLogger(PricerLabelPersistentPropertiesServiceImpl.class);

    public final static String CACHE_NAME = "pricerLabelPersistentProperties";

    /**
     * Used to write changed entities straight into the CACHE_NAME cache after in-transaction
     * changes.
     */
    private final CacheManager cacheManager;
    private final PricerLabelPersistentPropertiesRepository repository;
    private final PricerLabelTimelineService timelineService;
    /**
     * Time source for link, update and display timestamps and for the daily display-update check;
     * updateBatteryState alone uses new Date() instead.
     */
    private final Clock clock;
    private final ModelMapper modelMapper;

    @Autowired
    public PricerLabelPersistentPropertiesServiceImpl(CacheManager cacheManager,
                                                      PricerLabelPersistentPropertiesRepository repository,
                                                      PricerLabelTimelineService timelineService,
                                                      Clock clock,
                                                      ModelMapper modelMapper) {
        this.cacheManager = cacheManager;
        this.repository = repository;
        this.timelineService = timelineService;
        this.clock = clock;
        this.modelMapper = modelMapper;
    }

    @Override
    @Transactional
    public void createNewIfNotAlreadyExisting(ValidESLBarcode validESLBarcode) {
        // Check-then-save: the new row gets only the barcode passed to the entity constructor, and
        // a second call for the same barcode does nothing.
        if(!repository.exists(validESLBarcode.getBarcode())) {
            repository.save(new PricerLabelPersistentPropertiesEntity(validESLBarcode.getBarcode()));
        }
    }

    @Override
    @Transactional
    @CacheEvict(value = PricerLabelPersistentPropertiesServiceImpl.CACHE_NAME, key="#root.args[1].barcode")
    public void updateHomeTrxList(QueryExecutor executor, ValidESLBarcode validESLBarcode, String homeTrxList) {
        // The statement runs on the executor's connection, so it joins whatever transaction that
        // connection carries, and try-with-resources closes it.
        try(PreparedStatement statement = executor.getConnection().prepareStatement(
                "UPDATE PRICERLABEL_PERSISTENT_PROPERTIES SET HOME_TRX_LIST = ? WHERE BARCODE = ?")) {
            statement.setString(1, homeTrxList);
            statement.setString(2, validESLBarcode.getBarcode());
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error("L45922 : Unable to update homeTrxList to {} for esl {}", homeTrxList, validESLBarcode);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public String getHomeTrxListFor(ValidESLBarcode validESLBarcode) {
        // Cached read; the stored value passes through ConversionUtil.restoreString, and a missing
        // row or an unsupported encoding both give null.
        PricerLabelPersistentPropertiesEntity entity = repository.findOneCached(validESLBarcode.getBarcode());
        try {
            return entity != null ? ConversionUtil.restoreString(entity.getHomeTrxList()) : null;
        } catch (UnsupportedEncodingException e){
            logger.error("L45891 : Unsupported encoding", e);
            return null;
        }
    }

    @Override
    @Transactional
    public void updateFirmwareStateAndVersion(ValidESLBarcode validESLBarcode, FirmwareState firmwareState, Integer firmwareVersion) {
        PricerLabelPersistentPropertiesEntity entity;
        // Add a timeline event only when the version changes and the state is OK
        if ((entity = repository.findOne(validESLBarcode.getBarcode())) != null) {
            // Example: stored version 3, incoming 4 with state OK gives one FIRMWARE_VERSION event
            // with text "4". Version 4 again, or version 5 with a non-OK state, gives no event.
            // Objects.equals treats a stored null as different from any non-null version.
            if(!Objects.equals(entity.getFirmwareVersion(), firmwareVersion) &&  firmwareState == FirmwareState.OK) {
                timelineService.addTimelineEvent(
                        validESLBarcode,
                        PricerLabelTimelineEventType.FIRMWARE_VERSION,
                        firmwareVersion.toString()
                );
            }
        }
        // Runs after the comparison so the check above sees the old version.
        repository.updateFirmwareStateAndVersion(validESLBarcode.getBarcode(), firmwareState, firmwareVersion);
    }

    @Override
    @Transactional(readOnly = true)
    public FirmwareState getFirmwareState(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOneCached(validESLBarcode.getBarcode());
        if (entity != null && entity.getFirmwareState() != null) {
            return entity.getFirmwareState();
        }
        // A missing row or a null state both report UNKNOWN.
        return FirmwareState.UNKNOWN;
    }

    @Override
    @Transactional(readOnly = true)
    public int getFirmwareVersion(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOneCached(validESLBarcode.getBarcode());
        // The version is reported only while a firmware state is also stored; otherwise 0, even if
        // a version exists.
        if (entity != null && entity.getFirmwareState() != null && entity.getFirmwareVersion() != null) {
            return entity.getFirmwareVersion();
        }
        return 0;
    }

    @Override
    @Transactional(readOnly = true)
    public byte getHardwareRevision(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOneCached(validESLBarcode.getBarcode());
        if (entity != null && entity.getHardwareRevision() != null) {
            return entity.getHardwareRevision();
        }
        // -1 marks an unknown revision, the same default getEslFirmwareVersion uses.
        return -1;
    }

    @Override
    @Transactional(readOnly = true)
    public HardwareState getHardwareState(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOneCached(validESLBarcode.getBarcode());
        // Hardware state is derived, not stored: it is OK exactly when a hardware revision is
        // recorded.
        if (entity != null && entity.getHardwareRevision() != null) {
            return HardwareState.OK;
        }
        return HardwareState.UNKNOWN;
    }

    @Override
    @Transactional
    public void updateHardwareRevision(ValidESLBarcode validESLBarcode, Byte hardwareRevision) {
        // Direct repository update with no cache put or eviction here, as in updateFirmwareState
        // below.
        repository.updateHardwareRevision(validESLBarcode.getBarcode(), hardwareRevision);
    }

    @Override
    @Transactional
    public void updateFirmwareState(ValidESLBarcode validESLBarcode, FirmwareState firmwareState) {
        repository.updateFirmWareState(validESLBarcode.getBarcode(), firmwareState);
    }

    @Override
    @Transactional
    public void updateEslFeatures(ValidESLBarcode validESLBarcode, EslFeature feature) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        if(entity == null) {
            logger.warn("L46256 : {} Unable to update ESL features , ESL not found",validESLBarcode);
            return;
        }

        // Features accumulate as bits by ORing the feature number into the stored value. Example:
        // stored 5 (binary 101) with feature number 2 (binary 010) gives 7, and a null stored
        // value gives just 2. Bits are never cleared here.
        int eslFeatureValue = entity.getEslFeatures() != null
                ? (entity.getEslFeatures() | feature.getFeatureNumber())
                : feature.getFeatureNumber();
        repository.updateEslFeatures(validESLBarcode.getBarcode(), eslFeatureValue);
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getEslFeatures(ValidESLBarcode validESLBarcode){
        // Reads through findOne rather than findOneCached; null when the row or the value is
        // missing.
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        if(entity != null && entity.getEslFeatures() != null){
            return entity.getEslFeatures();
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public EslFirmwareVersion getEslFirmwareVersion(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOneCached(validESLBarcode.getBarcode());

        // Defaults match getFirmwareVersion and getHardwareRevision (0 and -1), but here a stored
        // version is returned without requiring a firmware state.
        if (entity == null) {
            return new EslFirmwareVersion(0, (byte) -1);
        }

        Integer softwareVersion = entity.getFirmwareVersion();
        if (softwareVersion == null) {
            softwareVersion = 0;
        }

        Byte hardwareRevision = entity.getHardwareRevision();
        if (hardwareRevision == null) {
            hardwareRevision = (byte) -1;
        }

        return new EslFirmwareVersion(softwareVersion, hardwareRevision);
    }

    @Override
    @Transactional
    public void updateLastDisplayUpdate(ValidESLBarcode validESLBarcode) {
        // The check must run before the timestamp is overwritten, because it compares against the
        // previous display update. When the daily update is not due, this one is recorded as
        // extra, and so is one for a label with no earlier display update.
        if (!isDailyDisplayUpdateDue(validESLBarcode)) {
            timelineService.addExtraDisplayUpdate(validESLBarcode);
        }
        // Need a new timestamp here
        repository.updateLastDisplayUpdate(validESLBarcode.getBarcode(), clock.date());
    }

    @Override
    @Transactional
    public void updateBatteryState(ValidESLBarcode validESLBarcode, ESLBatteryState batteryState) {
        // UNKNOWN readings are ignored: no timestamp moves and no timeline event is added.
        if (batteryState == ESLBatteryState.UNKNOWN) {
            return;
        }
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        if(entity == null) {
            logger.warn("L46164 : {} Unable to update battery state, ESL not found",validESLBarcode);
            return;
        }
        Date now = new Date();
        // Same state: only the confirmation time moves forward, and the change time stays.
        if (entity.getBatteryState() == batteryState) {
            entity.setBatteryStateLastConfirmed(now);

        } else {
            // If the old state was confirmed after it began (changed and last-confirmed differ),
            // an event for the old state carrying its last-confirmed time is added first, then the
            // event for the new state.
            if (entity.getBatteryStateChanged() != null && entity.getBatteryStateLastConfirmed() != null
                    && !entity.getBatteryStateChanged().equals(entity.getBatteryStateLastConfirmed())) {
                timelineService.addTimelineEvent(
                        validESLBarcode,
                        PricerLabelTimelineEventType.BATTERY_STATE,
                        entity.getBatteryState().toString(),
                        entity.getBatteryStateLastConfirmed()
                );
            }
            timelineService.addTimelineEvent(
                    validESLBarcode,
                    PricerLabelTimelineEventType.BATTERY_STATE,
                    batteryState.toString()
            );
            entity.setBatteryState(batteryState);
            entity.setBatteryStateChanged(now);
            entity.setBatteryStateLastConfirmed(now);
            // batteryStateFirstEnteredLow is set only on the first change into LOW and is never
            // reset here.
            if (batteryState == ESLBatteryState.LOW && entity.getBatteryStateFirstEnteredLow() == null) {
                entity.setBatteryStateFirstEnteredLow(now);
            }
        }
        // Puts the changed entity into the CACHE_NAME cache under its barcode, keeping that cache
        // in line with the in-transaction changes.
        cacheManager.getCache(PricerLabelPersistentPropertiesServiceImpl.CACHE_NAME).put(entity.getBarcode(), entity);
    }

    @Override
    @Transactional
    public void updateLastLinkTime(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        if(entity == null) {
            logger.warn("L46186 : {} Unable to update last link time, ESL not found",validESLBarcode);
            return;
        }
        Date now = clock.date();
        // firstLinked is written once, on the first call for a row; lastLinked moves on every
        // call.
        if (entity.getFirstLinked() == null) {
            entity.setFirstLinked(now);
        }
        entity.setLastLinked(now);
        cacheManager.getCache(PricerLabelPersistentPropertiesServiceImpl.CACHE_NAME).put(entity.getBarcode(), entity);
    }

    @Override
    @Transactional
    public void  updateLastUpdateTime(ValidESLBarcode validESLBarcode, boolean isOk) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        if(entity == null) {
            logger.warn("L46185 : {} Unable to update last update time, ESL not found",validESLBarcode);
            return;
        }
        Date now = clock.date();
        // lastUpdate records every call, lastOkUpdate only the successful ones.
        if (isOk) {
            entity.setLastOkUpdate(now);
        }
        entity.setLastUpdate(now);
        cacheManager.getCache(PricerLabelPersistentPropertiesServiceImpl.CACHE_NAME).put(entity.getBarcode(), entity);
    }

    @Override
    @Transactional
    public void updateLastAckedProtocol(ValidESLBarcode validESLBarcode, ProtocolSpecification lastAckedProtocol) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        if(entity == null) {
            logger.warn("L46187 : {} Unable to update last acked protocol, ESL not found",validESLBarcode);
            return;
        }
        entity.setLastAckedProtocol(lastAckedProtocol);
        cacheManager.getCache(PricerLabelPersistentPropertiesServiceImpl.CACHE_NAME).put(entity.getBarcode(), entity);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PricerLabelPersistentProperties> getAllPersistentPropertiesInBarcodeBatch(Set<String> barcodeList) {
        // An empty set returns an empty list without calling the repository.
        if (barcodeList.isEmpty()) {
            return Collections.emptyList();
        }

        // Each entity is converted to the PricerLabelPersistentProperties model through
        // modelMapper, in the repository's result order.
        return repository.findAllInBarcodeBatch(barcodeList).stream()
                .map(modelMapper::toModel)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void addCheckedHardwareRevision(ValidESLBarcode validESLBarcode, Byte hardwareRevision) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        if(entity == null) {
            logger.warn("L46252 : {} Unable to add checked hw revision, ESL not found",validESLBarcode);
            return;
        }
        // Changed through the entity with no cache put, unlike the link, update, protocol and
        // battery writers.
        entity.addCheckedHardwareRevision(hardwareRevision);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Byte> getCheckedHardwareRevisions(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        // A missing row gives an empty set; otherwise the entity's own set is returned.
        return entity == null ? Collections.emptySet() : entity.getCheckedHardwareRevisions();
    }

    @Override
    @Transactional
    public void addCheckedEslFeature(ValidESLBarcode validESLBarcode, EslFeature eslFeature) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        if(entity == null) {
            logger.warn("L46284 : {} Unable to add checked esl feature, ESL not found",validESLBarcode);
            return;
        }
        entity.addCheckedEslFeature(eslFeature);
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getCheckedEslFeatures(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        // A missing row gives 0.
        return entity == null ? 0 : entity.getCheckedEslFeatures();
    }

    private boolean isDailyDisplayUpdateDue(ValidESLBarcode validESLBarcode) {
        PricerLabelPersistentPropertiesEntity entity = repository.findOne(validESLBarcode.getBarcode());
        // No row or no earlier display update counts as not due.
        if ( entity == null || entity.getLastDisplayUpdate() == null ) {
            return false;
        }
        LocalDateTime localDateTime = clock.localDateTime();
        LocalTime localTime = localDateTime.toLocalTime();
        LocalDate localDate = localDateTime.toLocalDate();

        LocalDateTime lastDisplayUpdate = entity.getLastDisplayUpdate()
                .toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();

        // Due only when today is a later date than the last display update and the current time of
        // day is still before that update's time of day. Example: last update yesterday at 14:00
        // and now 09:00 gives due; now 15:00, or any time on the same day, gives not due. The
        // stored Date is converted with the system default zone.
        return (localDate.isAfter(lastDisplayUpdate.toLocalDate()) && localTime.isBefore(lastDisplayUpdate.toLocalTime()));
    }
}
