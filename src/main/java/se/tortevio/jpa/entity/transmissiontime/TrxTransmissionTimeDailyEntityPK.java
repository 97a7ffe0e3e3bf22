/*
 * Composite key for daily rows: it adds DATE to the TRX_ID and PROTOCOL_TYPE columns from the
 * mapped superclass, and equality covers all three.
 */
package se.tortevio.jpa.entity.transmissiontime;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.protocol.ProtocolType;

/**
 * Create representation of TrxTransmissionTimeDailyEntityPK to be stored in the db
 */
@Embeddable
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
public class TrxTransmissionTimeDailyEntityPK extends AbstractTrxTransmissionTimeEntityPK {

    /**
     * Kept as text, so lookups match only when the same date format is used.
     */
    @Column(name = "DATE")
    private String date;

    /**
     * Public entry point for building a key; the generated all-args constructor is protected and
     * sets only date.
     */
    public TrxTransmissionTimeDailyEntityPK(String trxId, ProtocolType protocolType, String date) {
        super(trxId, protocolType);
        this.date = date;
    }
}
