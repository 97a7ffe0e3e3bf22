/*
 * Gets and sets a low-battery date, with a setter that can be chained.
 */
package se.tortevio.plframetransmission.eslinfo;

import java.util.Date;

public interface EslLowBatteryDateAccess {

    EslLowBatteryDateAccess setLowBatteryDate(Date lowBattery);

    Date getLowBatteryDate();
}
