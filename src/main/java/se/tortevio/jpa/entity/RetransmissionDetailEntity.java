/*
 * Maps a retransmission count per protocol in retransmisson_details, with ids drawn from
 * PricerGenerator.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.jpa.converter.ProtocolConverter;

@Entity
@Table(name="retransmisson_details")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RetransmissionDetailEntity {

    @Id
    @GeneratedValue(generator="PricerGenerator")
    @Column(name="ID")
    private Long id;

    /**
     * ProtocolConverter translates between ProtocolSpecification and the value stored in
     * PROTOCOL_NAME on every read and write.
     */
    @Column(name="PROTOCOL_NAME")
    @Convert(converter = ProtocolConverter.class)
    private ProtocolSpecification protocol;
    
    /**
     * Primitive int, so a no-arg instance starts at 0 retransmissions.
     */
    @Column(name="RETRANSMISSIONS")
    private int retransmissions;
}
