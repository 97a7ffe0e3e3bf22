/*
 * Maps a poster's row in poster_configuration through JPA, keyed by the hardware id held as plain
 * text. Because the id field carries @Id, JPA reads and writes the fields directly. The getHwid
 * below, which parses the text, is therefore not used for persistence.
 */
package se.tortevio.basesupport.pojo.poster;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * A poster, keyed by its hardware id, the barcode it is linked with.
 */
@Entity
@Table(name = "poster_configuration")
@NamedQueries({
    // The :hwid parameter is compared with the String field, so it takes the barcode text, not a
    // ValidESLBarcode.
    @NamedQuery(name = "PosterConfigQueries.FindByHwid", query = "SELECT p FROM PosterConfiguration p WHERE p.hwid = :hwid"),
    @NamedQuery(name = "PosterConfigQueries.FindAll", query = "SELECT p FROM PosterConfiguration p")
})
@Data
@ToString(doNotUseGetters = true)
@EqualsAndHashCode(doNotUseGetters = true)
@NoArgsConstructor
public class PosterConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "HWID")
    private String hwid;

    @Column(name = "IP_ADDRESS")
    private String ipAddress;

    @Column(name = "POSTER_VERSION")
    private String posterVersion;

    @Column(name = "ALIAS")
    private String alias;

    // The status is stored by constant name, so renaming a PosterStatus constant no longer matches
    // existing rows. New objects start as DISCOVERED, and loading a row replaces that with the
    // stored value.
    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private PosterStatus status = PosterStatus.DISCOVERED;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_CONTACT")
    private Date lastContact;

    /** Set when a change means the poster must load its configuration again. */
    @Transient
    private boolean posterReloadNeeded;

    public PosterConfiguration(String hwid) {
        this.hwid = hwid;
    }

    public PosterConfiguration(String hwid, String ipAddress, String posterVersion) {
        this.hwid = hwid;
        this.ipAddress = ipAddress;
        this.posterVersion = posterVersion;
    }

    /** The hardware id, which was validated before it was stored. */
    public ValidESLBarcode getHwid() {
        // Lombok skips its own getter because this one exists, and the generated setter still
        // takes a String. toString and equals read the field rather than this method, so they
        // never throw on text that fails parsing.
        return ValidESLBarcode.createFromSafeSource(hwid);
    }
}
