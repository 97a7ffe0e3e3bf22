/*
 * Maps ir_pos_base_data with one row per transmission. A row holds the label barcode as plain
 * text, the subcell, the extended response as a large object, the transmission time, and the job
 * and loop ids. The convenience constructor takes a ValidESLBarcode and unwraps it, so the column
 * stays a plain string.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * The extended response of one IR positioning transmission to a label, kept per job and loop so
 * the cloud positioning can be fed from it.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "ir_pos_base_data")
public class IrPosBaseDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "PLBARCODE")
    private String rawBarcode;

    @Column(name = "SUBCELL")
    private String subcell;

    @Lob
    @Column(name = "EXTENDED_RESPONSE")
    private String extendedResponse;

    @Column(name = "TRANSMISSION_TIME")
    private Timestamp transmissionTime;

    @Column(name = "JOB_ID")
    private String jobId;

    /**
     * A primitive int, so a row whose LOOP_ID is NULL cannot be loaded into it.
     */
    @Column(name = "LOOP_ID")
    private int loopId;

    /**
     * Only the barcode text is stored, and a null barcode throws here.
     */
    public IrPosBaseDataEntity(ValidESLBarcode barcode, String subcell, String extendedResponse, Timestamp transmissionTime, String jobId,
            int loopId) {
        this.rawBarcode = barcode.getBarcode();
        this.subcell = subcell;
        this.extendedResponse = extendedResponse;
        this.transmissionTime = transmissionTime;
        this.jobId = jobId;
        this.loopId = loopId;
    }
}
