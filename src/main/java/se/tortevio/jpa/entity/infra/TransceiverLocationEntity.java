/*
 * Holds a transceiver's location as a JSON string in its own table, keyed by hardware ID;
 * Transceiver reads and writes it through its locationEntity join, and Lombok's @Data supplies
 * accessors, equals and hashCode.
 */
package se.tortevio.jpa.entity.infra;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "TRANSCEIVER_LOCATION")
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"trxHwId", "location"})))
@NoArgsConstructor
public class TransceiverLocationEntity implements Serializable {
    @Id
    @Column(name = "TRXHWID")
    private String trxHwId;

    @Column(name = "LOCATION")
    private String location;
}
