/*
 * Collects the output of field generation. It keeps a TreeMap from register to an
 * insertion-ordered map of field to shown presentation and text, plus the flash, scroll, LED and
 * orientation settings. Registers iterate in ascending order and fields in the order they were
 * added, so getValueCheckString is stable for the same generation order. getScrollTime4Ir replaces
 * the stored scroll time when a hard scroll time is set and nothing flashes.
 */
package se.tortevio.eslconfig.configpojo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import lombok.Value;
import se.tortevio.serverapi.enums.ESLOrientation;

/**
 * What a view shows on one label: the text of each shown field by register, the fields that
 * flash, the model's flash and scroll times in IR units and the state of the LED.
 */
@Getter
@Setter
public class ESLFieldData {

    /**
     * The presentation a field is shown with and its text after conversion.
     */
    @Value
    public static class EslFieldPresentationInfo {
        private final ESLFieldPresentation presentation;
        private final String text;
    }

    /**
     * Fields are keyed by identity. Adding the same field to a register again keeps its position
     * and replaces its entry.
     */
    private final Map<Integer, Map<ESLField, EslFieldPresentationInfo>> fieldDataByRegister = new TreeMap<>();
    private final Set<ESLField> flashFields = new LinkedHashSet<>();
    private FlashModes flashMode = FlashModes.FLASH_OFF;
    private int flashOnTime4Ir;
    private int flashOffTime4Ir;
    private byte scrollTime4Ir;
    /** In ms; replaces the model's scroll time while nothing flashes. Null when not set. */
    private Integer hardFlashOffScrollTime;
    private boolean flashLed;
    private boolean forceLedOffTransmission;
    private ESLOrientation eslOrientation;

    /**
     * Model times are in ms; the label counts in steps of 100 ms, at most 255.
     */
    public static int toIrSteps(int ms) {
        // Integer division truncates: 250 ms gives 2, 99 ms gives 0, negative times give 0, and
        // 25500 ms or more gives 255.
        return Math.max(0, Math.min(255, ms / 100));
    }

    public byte getScrollTime4Ir() {
        // For example, a hard time of 1500 ms with flash off gives 15 steps whatever the model
        // set. Once flashMode is anything but FLASH_OFF, the stored model value is used.
        if (hardFlashOffScrollTime != null && flashMode == FlashModes.FLASH_OFF) {
            return (byte) toIrSteps(hardFlashOffScrollTime);
        }
        return scrollTime4Ir;
    }

    public void addFieldData(int register, ESLField field, EslFieldPresentationInfo info) {
        fieldDataByRegister.computeIfAbsent(register, r -> new LinkedHashMap<>()).put(field, info);
    }

    public Set<Integer> getRegisters() {
        // Read-only view of the live key set, so it reflects later additions but cannot be used to
        // remove registers.
        return Collections.unmodifiableSet(fieldDataByRegister.keySet());
    }

    /**
     * Null when nothing is shown in the register.
     */
    public Map<ESLField, EslFieldPresentationInfo> getFieldData(int register) {
        return fieldDataByRegister.get(register);
    }

    /**
     * The shown texts by register and field, so two results show the same when their strings
     * are equal. Empty when nothing is shown.
     */
    public String getValueCheckString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Map<ESLField, EslFieldPresentationInfo>> register : fieldDataByRegister.entrySet()) {
            for (Map.Entry<ESLField, EslFieldPresentationInfo> field : register.getValue().entrySet()) {
                // Each entry is the register, a colon, the field id's string form, an equals sign,
                // the text and a semicolon. Flash, LED and timing settings are not included, so
                // two results with equal strings can still differ in those.
                sb.append(register.getKey()).append(':').append(field.getKey().getId()).append('=')
                        .append(field.getValue().getText()).append(';');
            }
        }
        return sb.toString();
    }
}
