/*
 * Immutable broadcast payload carrying one flag that callers read through the generic getValue
 * accessor; equality compares only this flag.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataSetBasePageBroadcast extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<Boolean> {

    private final boolean alwaysUpdateScreen;

    @Override
    public Boolean getValue(){
        // The primitive field is boxed on return, so callers never get null.
        return alwaysUpdateScreen;
    }

    @ConstructorProperties({"alwaysUpdateScreen"})
    public PLRequestTypeDataSetBasePageBroadcast(boolean alwaysUpdateScreen) {
        this.alwaysUpdateScreen = alwaysUpdateScreen;
    }
}
