/*
 * Declares a callback that receives a basestation's new state.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;

public interface StateListener {
    void update(BasestationState state);
}
