/*
 * Gets and sets a battery state; the setter returns the interface so that calls can be chained.
 */
package se.tortevio.plframetransmission.eslinfo;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;

public interface ESLBatteryStateAccess {

    ESLBatteryStateAccess setBatteryState(ESLBatteryState state);

	ESLBatteryState getBatteryState();
}
