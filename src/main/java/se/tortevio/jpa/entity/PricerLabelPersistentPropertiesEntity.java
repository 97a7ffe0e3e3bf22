/*
 * Stores one row per label barcode with its firmware, hardware, battery, link and update history,
 * plus two records of what has already been checked. Checked hardware revisions live in a
 * comma-separated string column that callers read and extend as a Set of bytes. Checked features
 * live in an integer bitmask that callers extend one feature at a time. DynamicUpdate makes
 * Hibernate write only the changed columns on update.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.FirmwareState;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.jpa.converter.ESLBatteryStateConverter;

@Table(name = "PRICERLABEL_PERSISTENT_PROPERTIES")
@Entity
@DynamicUpdate
@Data
@NoArgsConstructor
public class PricerLabelPersistentPropertiesEntity implements Serializable {
    @Id
    @Column(name = "BARCODE")
    private String barcode;

    @Column(name = "FIRMWARE_STATE")
    private FirmwareState firmwareState;

    @Column(name = "FIRMWARE_VERSION")
    private Integer firmwareVersion;

    @Column(name = "HARDWARE_REVISION")
    private Byte   hardwareRevision;

    @Column(name = "HOME_TRX_LIST")
    private String homeTrxList;

    @Column(name = "LAST_DISPLAY_UPDATE")
    private Date lastDisplayUpdate;

    @Column(name = "BATTERY_STATE")
    @Convert(converter = ESLBatteryStateConverter.class)
    private ESLBatteryState batteryState;

    @Column(name = "BATTERY_STATE_CHANGED")
    private Date batteryStateChanged;

    @Column(name = "BATTERY_STATE_LAST_CONFIRMED")
    private Date batteryStateLastConfirmed;

    @Column(name = "BATTERY_STATE_FIRST_ENTERED_LOW")
    private Date batteryStateFirstEnteredLow;

    @Column(name = "FIRST_LINKED")
    private Date firstLinked;

    @Column(name = "LAST_LINKED")
    private Date lastLinked;

    @Column(name = "LAST_UPDATE")
    private Date lastUpdate;

    @Column(name = "LAST_OK_UPDATE")
    private Date lastOkUpdate;

    @Column(name = "LAST_ACKED_PROTOCOL")
    @Enumerated(EnumType.STRING)
    private ProtocolSpecification lastAckedProtocol;

    @Column(name = "ESL_FEATURES")
    private Integer eslFeatures;

    @Column(name = "CHECKED_ESL_FEATURES")
    private Integer checkedEslFeatures;

    @Column(name = "CHECKED_HARDWARE_REVISIONS")
    private String checkedHardwareRevisions;

    /**
     * Constructor for new rows: the battery state starts as UNKNOWN and the feature bitmask starts
     * at 0. addCheckedEslFeature relies on that 0, because ORing into a null Integer fails on
     * unboxing.
     */
    public PricerLabelPersistentPropertiesEntity(String inBarcode) {
        this.barcode = inBarcode;
        this.batteryState = ESLBatteryState.UNKNOWN;
        this.checkedEslFeatures = 0;
    }

    /**
     * Replaces the Lombok getter for this field, so each call returns a fresh Set parsed from the
     * column. Changing that Set does not change the entity; use addCheckedHardwareRevision
     * instead. A null column yields an empty set.
     */
    public Set<Byte> getCheckedHardwareRevisions() {
        if (this.checkedHardwareRevisions == null) {
            return new HashSet<>();
        }
        return Arrays.stream(checkedHardwareRevisions.split(",")).map(Byte::parseByte).collect(Collectors.toSet());
    }

    public void addCheckedHardwareRevision(Byte inHardwareRevision) {
        Set<Byte> checkedHardwareRevisions = getCheckedHardwareRevisions();
        if (checkedHardwareRevisions.contains(inHardwareRevision)) {
            return;
        }
        checkedHardwareRevisions.add(inHardwareRevision);
        // Rewrites the column from the whole set: for example "3,5" plus 7 gives the three values
        // comma-joined in set iteration order, not insertion order.
        this.checkedHardwareRevisions = checkedHardwareRevisions.stream().map(x -> Byte.toString(x)).collect(Collectors.joining(","));
    }

    public void addCheckedEslFeature(EslFeature inEslFeature) {
        // Sets the feature's bit in the mask: with a mask of 0 and a feature number of 4 the
        // result is 4, and adding the same feature again leaves it at 4.
        this.checkedEslFeatures |= inEslFeature.getFeatureNumber();
    }
}
