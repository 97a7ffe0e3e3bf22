package se.tortevio.jpa.entity.transmissiontime;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.esl.protocol.ProtocolType;

/**
 * JPA superclass that is used as the base of PK representations for entity representation of TRX_TRANSMISSION_TIME_TOTAL
 * and TRX_TRANSMISSION_TIME_DAILY. Both tables has in common the 2 fields here as the PK fields.
 */
@MappedSuperclass
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AbstractTrxTransmissionTimeEntityPK implements Serializable {

    /**
     * Together with protocolType this forms the key. Lombok's equals and hashCode cover both,
     * which identity lookups depend on.
     */
    @Column(name = "TRX_ID")
    private String trxId;

    /**
     * Stored by constant name, so renaming a ProtocolType constant orphans existing rows.
     */
    @Column(name = "PROTOCOL_TYPE")
    @Enumerated(EnumType.STRING)
    private ProtocolType protocolType;

}
