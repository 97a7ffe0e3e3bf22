/*
 * Maps one TRX_TRANSMISSION_TIME_DAILY row: the inherited TRANSMISSION_TIME counter, keyed by an
 * embedded id of TRX_ID, PROTOCOL_TYPE and DATE.
 */
package se.tortevio.jpa.entity.transmissiontime;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Create representation of TrxTransmissionTimeDailyEntity to be stored in the db
 */
@Entity
@Table (name = "TRX_TRANSMISSION_TIME_DAILY")
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class TrxTransmissionTimeDailyEntity extends AbstractTransmissionTimeEntity {

    @EmbeddedId
    private TrxTransmissionTimeDailyEntityPK id;

    // Replaces the inherited default of 0 with the given start value.
    public TrxTransmissionTimeDailyEntity(TrxTransmissionTimeDailyEntityPK id, Long transmissionTime) {
        super(transmissionTime);
        this.id = id;
    }
}
