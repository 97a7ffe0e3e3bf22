/*
 * Keeps one checksum helper per register, loaded from stored register records. A request uses it
 * to read the last sent checksum, stage new checksums, commit them and collect the registers whose
 * checksums changed. loadRegisters must run first, because reading or updating a register that was
 * not loaded throws IllegalArgumentException. Negative register numbers are tolerated and get a
 * throwaway helper.
 */
package se.tortevio.pricerlabel.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.pricerlabel.PLRegister;
import se.tortevio.pricerlabel.d1.D1RegisterChecksumHelper;

public class PLRequestTypeDataD1ChecksumMap extends PLRequestTypeDataNoOp {

    private static final Logger logger = LogManager.getLogger(PLRequestTypeDataD1ChecksumMap.class);
    private final Map<Integer, D1RegisterChecksumHelper> helpersByRegister = new HashMap<>();

    /**
     * Register ids are widened to int keys, and a duplicate id replaces the earlier helper.
     */
    public void loadRegisters(List<PLRegister> registers) {
        for (PLRegister register : registers) {
            D1RegisterChecksumHelper helper = new D1RegisterChecksumHelper(register.getLastSentFrameChksum(), register.getEslChkSum());
            helpersByRegister.put((int) register.getRegisterId(), helper);
        }
    }

    public void updateChecksum(int register, String newChecksum, int newESLChecksum) {
        getHelper(register).setNewChecksums(newChecksum, newESLChecksum);
    }

    /**
     * A negative register gets a fresh helper that is never stored, so updates made through it are
     * dropped and reads see only its initial values.
     */
    private D1RegisterChecksumHelper getHelper(int register) {
        if (register < 0) {
            logger.debug("L65163 : Trying to get/set checksum with a negative register. OK with hardcoded off view, register: "
                    + register);
            return new D1RegisterChecksumHelper("", 0);
        }
        D1RegisterChecksumHelper helper = helpersByRegister.get(register);
        if (helper == null) {
            logger.warn("L65161 : Register info not correct, missing register: " + register);
            throw new IllegalArgumentException("Register info not correct, missing register: " + register);
        }
        return helper;
    }

    public String getChecksum(int register) {
        return getHelper(register).getLastSentChecksum();
    }

    /**
     * Unlike the getters, this ignores an unknown register instead of throwing.
     */
    public void refreshChecksum(int register) {
        for (Map.Entry<Integer, D1RegisterChecksumHelper> kv : helpersByRegister.entrySet()) {
            if (register == kv.getKey()) {
                kv.getValue().commitChanges();
            }
        }
    }

    /**
     * Rebuilds a register record from each helper flagged as changed, narrowing the int key back
     * to a byte.
     */
    public List<PLRegister> getChangedRegisters() {
        return helpersByRegister.entrySet().stream()
                .filter(entry -> entry.getValue().isChecksumChanged())
                .map(entry -> new PLRegister(entry.getKey().byteValue(),
                                entry.getValue().getLastSentChecksum(),
                                entry.getValue().getLastSentESLChecksum()))
                .collect(Collectors.toList());
    }

    /**
     * Clear all register changed flags.
     */
    public void clearAllChangedFlags() {
        helpersByRegister.values().forEach(value -> value.setChecksumChanged(false));
    }

    /**
     * Clear register changed flag.
     */
    public void clearChangedFlag(int register) {
        // Does nothing when the register was not loaded.
        helpersByRegister.entrySet().stream()
                .filter(entry -> register == entry.getKey())
                .forEach(entry -> entry.getValue().setChecksumChanged(false));
    }
}
