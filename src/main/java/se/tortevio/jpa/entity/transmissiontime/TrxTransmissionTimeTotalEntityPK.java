/*
 * An embeddable composite key of a transaction id and a protocol type. Its fields and column
 * mapping come from AbstractTrxTransmissionTimeEntityPK. Because equality calls the superclass,
 * two keys are equal only when the superclass's equals holds for them.
 */
package se.tortevio.jpa.entity.transmissiontime;

import javax.persistence.Embeddable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.protocol.ProtocolType;

/**
 * Create representation of TrxTransmissionTimeTotalEntityPK to be stored in the db
 */
@Embeddable
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class TrxTransmissionTimeTotalEntityPK extends AbstractTrxTransmissionTimeEntityPK {

    public TrxTransmissionTimeTotalEntityPK(String trxId, ProtocolType protocolType) {
        super(trxId, protocolType);
    }
}
