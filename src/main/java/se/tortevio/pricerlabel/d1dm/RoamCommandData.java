/*
 * Command data that records which request type was nacked.
 */
package se.tortevio.pricerlabel.d1dm;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;

/**
 * Equality and hashing use only nackedCommand and ignore superclass state.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class RoamCommandData extends PLRequestTypeDataNoOp {

    @Getter
    private final PLRequestType nackedCommand;

    /**
     * Names the argument as the nackedCommand property for bean-style construction.
     */
    @ConstructorProperties("nackedCommand")
    public RoamCommandData(PLRequestType nackedCommand) {
        this.nackedCommand = nackedCommand;
    }
}
