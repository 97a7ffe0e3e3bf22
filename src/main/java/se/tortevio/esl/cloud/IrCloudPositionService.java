/*
 * Declares two IR positioning operations. The first downloads and applies the positions for a
 * request id, using per-barcode forced flags, lists of barcodes missing local labels or acked
 * messages, a fingerprint revision and a notifier for job completion. The second regenerates a
 * full acknowledgement sweep for a set of barcodes.
 */
package se.tortevio.esl.cloud;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.util.AsyncJobDoneNotifier;

public interface IrCloudPositionService {
    void downloadAndUpdateIrPositions(UUID requestId, IrpsRequestType requestType,
                                      Map<ValidESLBarcode, Boolean> barcodeToForcedFlag,
                                      List<ValidESLBarcode> barcodesWithoutLabelsInLocal,
                                      List<ValidESLBarcode> barcodesWithoutAckedMessagesInPropertySet,
                                      Long fingerprintRevision, AsyncJobDoneNotifier irJobHasCreatedFlag);

    void regenerateFullAckSweep(Collection<ValidESLBarcode> barcodes, IrpsRequestType requestType);
}
