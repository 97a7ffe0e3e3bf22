/*
 * Maps a configuration record keyed by a manually assigned id, holding the full configuration as a
 * large text object together with its version string.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@Table(name = "ecfullconfig")
@AllArgsConstructor
@NoArgsConstructor
public class EslFullConfigEntity {

    @Id
    @Column(name = "FULLCONFIGID")
    private long id;

    @Column(name = "FULLCONFIG")
    @Lob
    private String EslFullConfig;

    @Column(name = "FULLCONFIGVERSION")
    private String EslFullConfigVersion;

}
