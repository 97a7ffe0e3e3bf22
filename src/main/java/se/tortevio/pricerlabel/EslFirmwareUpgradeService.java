/*
 * Selects ESL barcodes to firmware-upgrade in batches and tracks upload requests still pending.
 */
package se.tortevio.pricerlabel;

import java.util.Collection;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public interface EslFirmwareUpgradeService {

    Collection<ValidESLBarcode> getUpgradableBarcodes(int batchSize);

    void removeRequest(final PLRequest plRequest);

    boolean hasPendingRequests();

}
