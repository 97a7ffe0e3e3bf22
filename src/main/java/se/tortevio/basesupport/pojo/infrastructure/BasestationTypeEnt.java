/*
 * JPA entity for rows of the basestationtype table; QUERY_FIND_ALL loads every row. Lombok gives
 * getters and no setters, and with @Id on a field JPA fills the fields directly. isOldNanoTRX and
 * supportsProtocolType answer questions about one base station using the row's type and article.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A type of base station, found by the article number in a base station's hardware id.
 */
@Entity
@Table(name = "basestationtype")
@NamedQuery(name = BasestationTypeEnt.QUERY_FIND_ALL, query = "SELECT b FROM BasestationTypeEnt b")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class BasestationTypeEnt implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_ALL = "BasestationType.FindAll";

    @Id
    @Column(name = "BSTYPEID")
    private Integer id;

    @Column(name = "ARTICLE")
    private Integer article;

    /**
     * Stored as the constant's name, so renaming a BasestationTypes constant stops existing rows
     * from loading.
     */
    @Column(name = "BSTYPE")
    @Enumerated(EnumType.STRING)
    private BasestationTypes bsType;

    @Column(name = "BSDESCRIPTION")
    private String bsDescription;

    @Column(name = "NUMOFPORTS")
    private Integer numOfPorts;

    /** How long, in milliseconds, a base station of this type takes to reboot. */
    @Column(name = "REBOOTTIME")
    private Integer rebootTime;

    /** How the base station talks to its labels, "IR". */
    @Column(name = "INFRATYPE")
    private String infraType;

    /**
     * An nTRX of the first series reports the article of an E32 in its hardware id, where the
     * article is the four characters before the last one. Such a base station takes a smaller
     * send window.
     */
    public boolean isOldNanoTRX(String hardwareId) {
        // Only nTRX types qualify, and a hardware id shorter than five characters cannot hold the
        // four-character article plus the last character.
        if (bsType != BasestationTypes.nTRX || hardwareId == null || hardwareId.length() < 5) {
            return false;
        }
        try {
            // Example: for hardware id ABC12345, the substring from length minus 5 to length minus
            // 1 is 1234.
            int hwArticle = Integer.parseInt(hardwareId.substring(hardwareId.length() - 5, hardwareId.length() - 1));
            // With the row's article at 1234 the result is false, and any other number gives true;
            // a null article in the row also counts as a mismatch, so the base station is taken as
            // old.
            return article == null || hwArticle != article.intValue();
        } catch (NumberFormatException e) {
            // Non-digits in those four places give false rather than an exception.
            return false;
        }
    }

    /**
     * Every base station sends PP4. PP16 needs an E32 or an nTRX.
     */
    public boolean supportsProtocolType(ModulationType modulationType) {
        // PP4 is accepted for any type, even a null bsType; for any other modulation only E32 and
        // nTRX return true.
        return modulationType == ModulationType.PP4 || bsType == BasestationTypes.E32 || bsType == BasestationTypes.nTRX;
    }
}
