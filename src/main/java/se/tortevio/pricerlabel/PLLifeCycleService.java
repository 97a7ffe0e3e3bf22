/*
 * Declares the operations of a label request lifecycle: queuing requests, routing frame
 * transmission responses (general or per command) back to requests, cancelling, label lookup by
 * barcode, busy and ready status, battery updates and per-barcode locking.
 */
package se.tortevio.pricerlabel;

import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.response.PLFTResponse;

public interface PLLifeCycleService {
    void init();

    void enqueue(PLRequest plr);

    void handleResponse(PLFTResponse resp);

    void handleCommandResponse(PLRequest request, CommandState cmdState, PLFTResponse resp);

    void cancelRequest(PLRequest request);

    PricerLabel findLabel(ValidESLBarcode barcode);

    boolean isBusy();

    boolean isReady();

    void updateBatteryStatus(List<PLLifeCycleServiceImpl.BatteryStatusChange> batteryChange);

    BarcodeLock getBarcodeLock();

    boolean hasPendingRequest(ValidESLBarcode barcode);

}
