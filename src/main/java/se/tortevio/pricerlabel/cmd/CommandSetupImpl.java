/*
 * Setup base whose helper adds command data to a request only when it holds no data of that class,
 * keeping existing data.
 */
package se.tortevio.pricerlabel.cmd;

import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.request.PLRequestTypeData;

public abstract class CommandSetupImpl implements CommandSetup {

    protected void addDataIfAbsent(PLRequest request, PLRequestTypeData data) {
        if (!request.hasCommandData(data.getClass())) {
            request.addCommandData(data);
        }
    }
}
