/*
 * Maps a row of um_configuration, pairing a type string with its configuration text under a
 * generated id. Lombok provides accessors, equality and both constructors.
 */
package se.tortevio.jpa.entity.usermanagement;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "type", "configuration"})))
@Data
@Entity
@Table(name = "um_configuration")
public class ProviderConfigurationEntity {
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;
    @Column(name = "TYPE")
    private String type;
    // Lob lets the configuration text exceed an ordinary string column's length limit.
    @Column(name = "CONFIGURATION")
    @Lob
    private String configuration;
}
