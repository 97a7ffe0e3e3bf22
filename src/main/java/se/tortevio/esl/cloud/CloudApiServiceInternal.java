/*
 * Extends the public cloud contract with operations to submit maps, queued labels and article
 * groups, to send IR position requests and to fetch their results and the store fingerprint.
 * Results that may be unavailable come back as Optional.
 */
package se.tortevio.esl.cloud;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.common.models.irps_1_0.CalculationResponse;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;
import se.tortevio.esl.cloud.entity.IrpsRequestLabelData;
import se.tortevio.esl.cloud.entity.IrpsRequestToken;
import se.tortevio.esl.cloud.entity.IrpsRequestType;

public interface CloudApiServiceInternal extends CloudApiService {
    void submitMapToCloud(GeoStoreWrapper store, String master_image_url, String mapUUID);
    void addLabelForSubmission(ValidESLBarcode barcode, Connection conn);
    void submitArticleGroupsToCloud(boolean force);
    void submitLabelsToCloud();
    /**
     * Barcodes that failed to load travel in their own list next to the label data. The
     * fingerprint revision is a Long object, so it may be null.
     */
    SubmitIrPositionResponse submitIrPositionRequest(Collection<IrpsRequestLabelData> requestLabelData,
                                                     IrpsRequestType requestType, List<ValidESLBarcode> failedToLoadBarcodes,
                                                     Long fingerPrintRevision);

    Optional<CalculationResponse> downloadIrPositionResponse(IrpsRequestToken token);
    Optional<StoreFingerprint> getFingerprintState();
}
