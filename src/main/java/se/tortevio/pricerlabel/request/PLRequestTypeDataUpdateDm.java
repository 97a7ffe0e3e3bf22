/*
 * Immutable payload with a single flag telling whether a key code reset is forced; Lombok
 * generates its isForceKeyCodeReset getter.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataUpdateDm extends PLRequestTypeDataNoOp {

    private final boolean forceKeyCodeReset;

    @ConstructorProperties({"forceKeyCodeReset"})
    public PLRequestTypeDataUpdateDm(boolean forceKeyCodeReset) {
        this.forceKeyCodeReset = forceKeyCodeReset;
    }
}
