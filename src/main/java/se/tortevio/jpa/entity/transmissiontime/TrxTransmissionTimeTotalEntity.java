/*
 * Maps one TRX_TRANSMISSION_TIME_TOTAL row: the inherited TRANSMISSION_TIME counter under a
 * TrxTransmissionTimeTotalEntityPK embedded id.
 */
package se.tortevio.jpa.entity.transmissiontime;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Create representation of TrxTransmissionTimeTotalEntity to be stored in the db
 */
@Entity
@Table (name = "TRX_TRANSMISSION_TIME_TOTAL")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class TrxTransmissionTimeTotalEntity extends AbstractTransmissionTimeEntity {

    @EmbeddedId
    private TrxTransmissionTimeTotalEntityPK id;

    // Replaces the inherited default of 0 with the given start value.
    public TrxTransmissionTimeTotalEntity(TrxTransmissionTimeTotalEntityPK id, Long transmissionTime) {
        super(transmissionTime);
        this.id = id;
    }
}
