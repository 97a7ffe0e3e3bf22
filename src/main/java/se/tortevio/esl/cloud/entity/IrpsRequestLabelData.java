/*
 * Holds one label's entry in a positioning request: its barcode, base-data job id, and full-sweep
 * and fingerprint-calibration flags. Jackson writes it through IrpsRequestLabelDataSerializer,
 * which emits a SerializedData object in its place. Equality and hashing use only the barcode.
 */
package se.tortevio.esl.cloud.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@JsonSerialize(using = IrpsRequestLabelDataSerializer.class)
@Data
@EqualsAndHashCode(of = "barcode")
@AllArgsConstructor
public class IrpsRequestLabelData {

    private ValidESLBarcode barcode;
    private String baseDataJobId;
    private boolean fullSweep;
    private boolean fingerprintCalibration;

    /**
     * Set to true by the serializer only after the nested object is written; it stays false when
     * the label is skipped or writing fails.
     */
    @Transient
    private boolean wasSerialized;

    @Data
    @AllArgsConstructor
    public static class SerializedData {

        private String barcode;

        private IrpsLocationReference manual;
        private IrpsLocationReference device;

        private List<IrpsRequestLabelMeasurements> measurements;

        private Boolean fullSweep;
    }
}
