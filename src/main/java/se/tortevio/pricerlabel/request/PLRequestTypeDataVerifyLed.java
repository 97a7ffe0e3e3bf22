/*
 * Immutable request payload holding an id and an active flag, with Lombok-generated getters,
 * toString and equality that ignore superclass state.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataVerifyLed extends PLRequestTypeDataNoOp {

    private final Long id;
    private final boolean active;

    @ConstructorProperties({"id", "active"})
    public PLRequestTypeDataVerifyLed(final Long id, final boolean active) {
        this.id = id;
        this.active = active;
    }
}
