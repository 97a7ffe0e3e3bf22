/*
 * Decides when a basestation's transceiver group needs calibration and picks extra transceivers to
 * calibrate along with it. recordCalibrationTime stamps each address of a group in an in-memory
 * map. isCalibrationDue first rules out groups made only of TRX50s and conduits whose
 * transmissions all fall in excluded priority sets, then compares the elapsed time against that
 * map. expandGroup uses the same map to fill the group, least recently calibrated first, up to a
 * system-parameter maximum. setCalibrationRequired empties the map, so every group looks never
 * calibrated until times are recorded again.
 */
package se.tortevio.plframetransmission;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.InfrastructureUtil;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;

@Service("CalibrationService")
public class CalibrationServiceImpl implements CalibrationServiceInternal {
    
    private static final Logger log = LogManager.getLogger(CalibrationServiceImpl.class);
    private static final String TRX50_TYPE = "TRX50";
    
    private final SystemParameterInternal systemParameters;
    /**
     * Last calibration time in epoch milliseconds, keyed by InfrastructureUtil.buildTransceiverKey
     * from basestation name and address. The map starts empty, so every group looks uncalibrated
     * at startup.
     */
    private final Map<String, Long> lastCalibrationTimes = new HashMap<>();

    @Autowired
    public CalibrationServiceImpl(SystemParameterInternal systemParameters){
        this.systemParameters = systemParameters;
    }
    
    @Override
    public void recordCalibrationTime(TrxGroup trxGroup) {
        // One timestamp is taken for the whole group, so all members share it. A later record for
        // the same address overwrites the earlier one.
        long currentTime = System.currentTimeMillis();
        trxGroup.getTransceiverAddresses().forEach(address -> {
            String key = InfrastructureUtil.buildTransceiverKey(trxGroup.getBasestation().getName(), address);
            lastCalibrationTimes.put(key, currentTime);
        });
    }

    @Override
    public void setCalibrationRequired() {
        lastCalibrationTimes.clear();
    }

    @Override
    public boolean isCalibrationDue(TransmissionConduit conduit) {
        TrxGroup trxGroup = conduit.getTrxGroup();
        // These exclusions run before any time lookup. Each one returns false, so it takes
        // precedence over an overdue interval.
        if(containsOnlyTrx50(trxGroup)){
            log.debug("L44343 : Never calibrate a subcell with only TRX50s.");
            return false;
        }
        if(conduit.allInPriorities(TransmissionPriority.getAllBroadcastPriorities())){
            log.debug("L44344 : Conduit only contains broadcast requests, not calibrating.");
            return false;
        }
        // Conduits that carry only optional-calibration priorities are calibrated only when
        // CALIBRATION_ON_LINK_UNLINK is true. The real-time check below follows the same pattern
        // with CALIBRATION_ON_REAL_TIME.
        if(!systemParameters.getBoolean(SystemParameters.CALIBRATION_ON_LINK_UNLINK) && 
                conduit.allInPriorities(TransmissionPriority.getAllOptionalCalibrationPriorities())) {
            log.debug("L44345 : Conduit contains only optional calibration priority transmissions, not calibrating.");
            return false;
        }
        if(!systemParameters.getBoolean(SystemParameters.CALIBRATION_ON_REAL_TIME) && 
                conduit.allInPriorities(TransmissionPriority.getAllRealTimePriorities())) {
            log.debug("L44374 : Conduit contains only real time calibration priority transmissions, not calibrating.");
            return false;
        }
        // The oldest recorded time among the group's addresses decides. Addresses with no record
        // are ignored, and if none has a record the result is 0.
        long lastCalibrationTime = lastCalibrationTime(trxGroup.getBasestation().getName(), trxGroup.getTransceiverAddresses());
        int calibrationIntervalInMinutes = systemParameters.getInt(SystemParameters.IR_CALIBRATION_INTERVAL);
        long now = System.currentTimeMillis();
        // The interval is in minutes. With 10, the threshold is 600000 ms, so a calibration 700000
        // ms ago is due. A last time of 0 makes the difference equal to now, which is due.
        return now - lastCalibrationTime >= calibrationIntervalInMinutes * 60 * 1000;
    }

    @Override
    public TrxGroup expandGroup(TrxGroup trxGroup) {
        int currentGroupSize = trxGroup.getTransceiverAddresses().size();
        int maxGroupSize = systemParameters.getInt(SystemParameters.INFRA_MAX_NO_TRX);
        if(currentGroupSize >= maxGroupSize) {
            return trxGroup;
        }
        // Candidates are the IR engine's non-TRX50 transceivers not already in the group.
        // Never-recorded addresses score 0 and so sort first. Each comparison scans the whole map.
        String basestationName = trxGroup.getBasestation().getName();
        // least recently calibrated transceivers first
        List<TransceiverAddress> allTransceiverAddresses = trxGroup.getBasestation().getIRTransmissionEngine().getTransceivers().stream()
                .filter(trx -> !TRX50_TYPE.equalsIgnoreCase(trx.getTransceverType()))
                .map(Transceiver::getTransceiverAddress)
                .filter(address -> !trxGroup.getTransceiverAddresses().contains(address))
                .sorted((a1, a2) -> Long.compare(lastCalibrationTime(basestationName, Collections.singletonList(a1)),
                        lastCalibrationTime(basestationName, Collections.singletonList(a2)))) 
                .collect(Collectors.toList());
        // This adds at most maxGroupSize minus currentGroupSize candidates. With a maximum of 4, a
        // group of 2 and 5 candidates, the two oldest are added; with only 1 candidate, just that
        // one. The HashSet keeps no order, and the input group is left unchanged.
        Set<TransceiverAddress> addressesToAdd = new HashSet<>(trxGroup.getTransceiverAddresses());
        addressesToAdd.addAll(allTransceiverAddresses.subList(0, Math.min(allTransceiverAddresses.size(), maxGroupSize - currentGroupSize)));
        return new TrxGroup(trxGroup.getBasestation(), addressesToAdd);
    }
    
    private long lastCalibrationTime(String basestationName, Collection<TransceiverAddress> addresses) {
        Set<String> keys = addresses.stream()
                .map(address -> InfrastructureUtil.buildTransceiverKey(basestationName, address))
                .collect(Collectors.toSet());
        // Builds keys the same way recordCalibrationTime does. orElse(0L) covers an empty map or
        // no matching key.
        return lastCalibrationTimes.entrySet().stream()
                .filter(entry -> keys.contains(entry.getKey()))
                .mapToLong(Map.Entry::getValue)
                .min()
                .orElse(0L);
    }

    private boolean containsOnlyTrx50(TrxGroup trxGroup) {
        // Collectors.toMap throws IllegalStateException if two transceivers share an address.
        Map<TransceiverAddress, String> transceiverIdToType = trxGroup.getBasestation()
                .getTransmissionEngine().getTransceivers().stream()
                .collect(Collectors.toMap(Transceiver::getTransceiverAddress, Transceiver::getTransceverType));
        for(TransceiverAddress address : trxGroup.getTransceiverAddresses()){
            // An address missing from the type map yields null, which is not TRX50, so the method
            // returns false. An empty group returns true.
            if(!TRX50_TYPE.equalsIgnoreCase(transceiverIdToType.get(address))){
                return false;
            }
        }
        return true;
    }
}
