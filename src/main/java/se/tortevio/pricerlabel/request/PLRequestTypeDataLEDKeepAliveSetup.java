/*
 * Immutable pair of flags for keep-alive LED setup: whether to add the label to keep-alive and
 * whether to use the strong LED.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataLEDKeepAliveSetup extends PLRequestTypeDataNoOp {
    private final boolean addToKeepAlive;
    private final boolean strongLed;

    @ConstructorProperties({"addToKeepAlive", "strongLed"})
    public PLRequestTypeDataLEDKeepAliveSetup(boolean addToKeepAlive, boolean strongLed) {
        this.addToKeepAlive = addToKeepAlive;
        this.strongLed = strongLed;
    }
}
