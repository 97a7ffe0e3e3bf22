/*
 * Backs the LED keep-alive store with a JPA repository keyed by raw barcode string, each write in
 * its own transaction. getDisplayTypeTrxGroups reads rows of an ESL driver id and an encoded
 * transceiver list from the repository. For each row it picks the transceiver with the strongest
 * ack and keeps only DM and segment labels on base stations that currently exist. It then resolves
 * those transceivers to TrxGroups through TrxGroupService, one base station at a time. Malformed
 * or unsupported rows are logged and skipped, not failed.
 */
package se.tortevio.pricerlabel.service;

import com.google.common.base.Strings;

import java.beans.ConstructorProperties;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.FlashLedKeepAliveEntity;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.repositories.FlashLedKeepAliveRepository;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;

@Service("FlashLedKeepAliveDbService")
public class FlashLedKeepAliveDbServiceImpl implements FlashLedKeepAliveDbService {
    private static final Logger log = LogManager.getLogger(FlashLedKeepAliveDbServiceImpl.class);

    private final FlashLedKeepAliveRepository repository;
    private final TrxGroupService trxGroupService;
    private final InfrastructureServiceInternal infrastructureService;
    private final DeviceCapabilityReaderInternal deviceCapabilityReader;

    @Autowired
    public FlashLedKeepAliveDbServiceImpl(FlashLedKeepAliveRepository repository, TrxGroupService trxGroupService,
                                          InfrastructureServiceInternal infrastructureService,
                                          DeviceCapabilityReaderInternal deviceCapabilityReader) {
        this.repository = repository;
        this.trxGroupService = trxGroupService;
        this.infrastructureService = infrastructureService;
        this.deviceCapabilityReader = deviceCapabilityReader;
    }

    @Override
    @Transactional
    public void save(ValidESLBarcode barcode, long validUntil, LedKeepAliveState state) {
        // Always builds a new entity, unlike saveUntil, which updates the existing row for the
        // barcode if there is one.
        repository.save(new FlashLedKeepAliveEntity(barcode, validUntil, state));
    }

    @Override
    @Transactional
    public void saveUntil(ValidESLBarcode barcode, long validUntil, LedKeepAliveState state) {
        // When no row exists, a new entity is built from the arguments. The setters below then
        // apply validUntil and state to either case, validUntil converted from epoch milliseconds
        // to a Date.
        FlashLedKeepAliveEntity keepAliveEntity = repository.findByRawBarcode(barcode.getBarcode())
                .orElse(new FlashLedKeepAliveEntity(barcode, validUntil, state));
        keepAliveEntity.setValidUntil(new Date(validUntil));
        keepAliveEntity.setKeepAliveState(state);
        repository.save(keepAliveEntity);
    }

    @Override
    @Transactional
    public void updateState(ValidESLBarcode barcode, LedKeepAliveState state) {
        // Only updates an existing row. A barcode with no stored entity throws
        // IllegalArgumentException, which rolls back the transaction.
        FlashLedKeepAliveEntity entity = repository.findByRawBarcode(barcode.getBarcode())
                .orElseThrow(() -> new IllegalArgumentException("Unable to create entity."));
        entity.setKeepAliveState(state);
        repository.save(entity);
    }

    @Override
    @Transactional
    public void delete(ValidESLBarcode barcode) {
        repository.delete(barcode.getBarcode());
    }

    @Override
    @Transactional(readOnly = true)
    public Iterable<FlashLedKeepAliveEntity> findAll() {
        return repository.findAll();
    }

    @Override
    public List<DisplayTypeTrxGroups> getDisplayTypeTrxGroups() {
        // The names of the base stations currently configured. Rows whose strongest transceiver
        // sits on any other name are dropped below.
        Set<String> names = infrastructureService.getBasestations().stream().map(Basestation::getName).collect(Collectors.toSet());
        List<?> typeAndHomeTrxList = repository.getTypeAndHomeTrxList();

        // The query returns untyped rows, so each row's shape is checked before use.
        if (typeAndHomeTrxList == null) {
            return new ArrayList<>();
        }

        // Each SQL row holds an ESL driver id and an encoded list of transceivers. The strongest transceiver
        // of each row is collected per display type, then mapped to TrxGroups per base station.

        HashMap<EslDisplayType, Set<TrxInfo>> displayTypeTrxMap = new HashMap<>();
        List<DisplayTypeTrxGroups> result = new ArrayList<>();

        for (Object obj : typeAndHomeTrxList) {
            if (!(obj instanceof Object[])) {
                log.warn("L44578 : Internal error, unexpected SQL return type. Unable to send LED Keep Alive.");
                continue;
            }
            Object[] objArr = (Object[]) obj;
            // A row must have the driver id first as an Integer and the encoded list second as a
            // String. Any other shape is skipped with a warning.
            if (!(objArr[0] instanceof Integer) || !(objArr[1] instanceof String)) {
                log.warn("L44579 : Internal error, unexpected SQL return type. Unable to send LED Keep Alive.");
                continue;
            }
            Integer esldriver = (Integer) objArr[0];
            // The display type comes from the default driver for that id, not from the label
            // itself.
            EslDisplayType type = deviceCapabilityReader.getDefaultDriver(esldriver).getDisplayType();
            if (type != EslDisplayType.DM && type != EslDisplayType.SEGMENT) {
                log.warn("L44582 : According to database a {} has been added to keep alive. Only DM and segment supported. Ignoring.", type);
                continue;
            }
            // The display type is registered before parsing. A type whose rows all fail the
            // base-station check still appears in the result with an empty group list.
            displayTypeTrxMap.computeIfAbsent(type, s -> new HashSet<>());
            try {
                // restoreString decodes the stored text before parsing. An
                // UnsupportedEncodingException only skips this row.
                Optional<TrxInfo> deht = parseTrxInfos(ConversionUtil.restoreString((String) objArr[1]));
                if(!deht.isPresent() || !names.contains(deht.get().bsName))
                    continue;
                displayTypeTrxMap.get(type).add(deht.get());
            } catch (UnsupportedEncodingException e) {
                log.error("L45877 : Unsupported encoding", e);
            }
        }

        // Build the TrxGroups for each display type
        for (Map.Entry<EslDisplayType, Set<TrxInfo>> entry : displayTypeTrxMap.entrySet()) {
            HashMap<String, Set<TransceiverAddress>> bsTrxMap = new HashMap<>();

            // Transceivers are grouped by base station name. Each Set drops duplicate addresses
            // when several labels share the same strongest transceiver.
            for (TrxInfo dt : entry.getValue()) {
                bsTrxMap.computeIfAbsent(dt.bsName, s -> new HashSet<>());
                bsTrxMap.get(dt.bsName).add(TransceiverAddress.createInstanceFromDB(TrxInfo.portOf(dt), dt.cableIndex));
            }

            // Each base station is looked up by name, its transceiver addresses are matched to
            // TrxGroups, and the groups of all base stations are flattened into one list for the
            // display type.
            List<TrxGroup> trxGroups = bsTrxMap.entrySet().stream()
                    .map(e -> trxGroupService.findTrxGroupsByAddresses(infrastructureService.getBasestationByName(e.getKey()), new ArrayList<>(e.getValue())))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            result.add(new DisplayTypeTrxGroups(entry.getKey(), trxGroups));
        }
        return result;
    }

    /**
     * Returns the entry with the highest ack strength, or empty for a null or empty string. For
     * example, "[bs1|2:3=40][bs2|1:0=55]" becomes "bs1|2:3=40]bs2|1:0=55]" and splits into two
     * pieces. These parse to (bs1, 2, 3, 40) and (bs2, 1, 0, 55), so the result is bs2 with ack
     * 55.
     */
    protected Optional<TrxInfo> parseTrxInfos(String trxs) {
        if (Strings.isNullOrEmpty(trxs)) {
            return Optional.empty();
        }
        // Only '[' is stripped, and ']' then acts as the entry separator. String.split drops the
        // trailing empty piece left by the final ']'.
        String s = trxs.replaceAll("\\[", "");
        Set<TrxInfo> parsedObjs = new HashSet<>();

        // Each entry holds base station name, port, cable index and ack strength, separated by '|', ':' or '='
        for (String str : s.split("]")) {
            // Fields are taken by position. A piece with fewer than four fields throws
            // ArrayIndexOutOfBoundsException, and a non-numeric field throws
            // NumberFormatException; neither is caught in this class.
            String[] arr = str.split("[|:=]");
            String bsName = arr[0];
            int port = Integer.parseInt(arr[1]);
            int cable = Integer.parseInt(arr[2]);
            int ack = Integer.parseInt(arr[3]);
            parsedObjs.add(new TrxInfo(bsName, port, cable, ack));
        }
        // Return the entry with the highest ackStrength
        return parsedObjs.stream().max(Comparator.comparingInt(TrxInfo::getAckStrength));
    }

    @Data
    protected static class TrxInfo {
        private String bsName;
        private int port;
        private int cableIndex;
        private int ackStrength;

        @ConstructorProperties({"bsName", "port", "cableIndex", "ackStrength"})
        public TrxInfo(String bsName, int port, int cableIndex, int ackStrength) {
            this.bsName = bsName;
            this.port = port;
            this.cableIndex = cableIndex;
            this.ackStrength = ackStrength;
        }

        /**
         * Static accessor for the port field, used when the transceiver address is built.
         */
        static int portOf(TrxInfo dt) {
            return dt.port;
        }
    }
}
