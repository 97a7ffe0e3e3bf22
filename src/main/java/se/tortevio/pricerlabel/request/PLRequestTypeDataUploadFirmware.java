/*
 * Immutable request payload carrying what a firmware upgrade needs: the labels to upgrade, the
 * target firmware version, the raw firmware bytes, the transmission group and the upgrade
 * protocol. Lombok generates getters, toString and equals/hashCode over these fields, leaving
 * superclass state out.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslFirmwareVersion;
import se.tortevio.plframetransmission.TrxGroup;

@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataUploadFirmware extends PLRequestTypeDataNoOp {

    private final List<ValidESLBarcode> allDmEslsForFWUpgrade;
    private final EslFirmwareVersion firmwareVersion;
    /**
     * Stored as passed in, and the getter returns the same array, so changing it after
     * construction changes this request's content.
     */
    private final byte[] firmware;
    private final TrxGroup trxGroup;
    private final FirmwareUpgradeProtocol firmwareUpgradeProtocol;

    /**
     * ConstructorProperties lets bean-based deserializers match property names to these
     * constructor arguments in this order.
     */
    @ConstructorProperties({"allDmEslsForFWUpgrade", "firmwareVersion", "firmware", "trxGroup", "firmwareUpgradeProtocol"})
    public PLRequestTypeDataUploadFirmware(final List<ValidESLBarcode> allDmEslsForFWUpgrade, final EslFirmwareVersion firmwareVersion, final byte[] firmware, final TrxGroup trxGroup, final FirmwareUpgradeProtocol firmwareUpgradeProtocol) {
        this.allDmEslsForFWUpgrade = allDmEslsForFWUpgrade;
        this.firmwareVersion = firmwareVersion;
        this.firmware = firmware;
        this.trxGroup = trxGroup;
        this.firmwareUpgradeProtocol = firmwareUpgradeProtocol;
    }

    public enum FirmwareUpgradeProtocol {
        V8,
        V9
    }
}
