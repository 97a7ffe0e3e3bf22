/*
 * Request data holding a SetBasePageTransmissionMode; Lombok's @Data adds the getter, equals,
 * hashCode and toString. isNormalSetBasePage compares by identity, so a null mode gives false.
 */
package se.tortevio.pricerlabel.broadcast;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;

@Data
public class SetBasePageRequestData extends PLRequestTypeDataNoOp {

    private final SetBasePageTransmissionMode mode;

    public boolean isNormalSetBasePage() {
        return SetBasePageTransmissionMode.NORMAL_SET_BASE_PAGE == mode;
    }

    @ConstructorProperties({"mode"})
    public SetBasePageRequestData(SetBasePageTransmissionMode mode) {
        this.mode = mode;
    }
}
