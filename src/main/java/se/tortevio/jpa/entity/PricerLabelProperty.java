/*
 * Holds one named string value for a label barcode as its own row with a generated id, stamped
 * with its modification date and a current flag. Equality and hash ignore the current flag, so two
 * rows that differ only in that flag compare equal.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "pricerlabel_properties")
@Data
@NoArgsConstructor
public class PricerLabelProperty implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID")
    private String id;

    @Column(name = "BARCODE")
    private String barcode;

    @Column(name = "PROPERTY_NAME")
    private String name;

    @Column(name = "VALUE")
    private String value;

    @Column(name = "DATE_MODIFIED")
    private Date dateModified;

    @Column(name = "CURRENT")
    @EqualsAndHashCode.Exclude
    private Boolean current;

    /**
     * ConstructorProperties ties each parameter to its bean property name, so tools can build
     * instances through this all-fields constructor.
     */
    @ConstructorProperties({"id", "barcode", "name", "value", "dateModified", "current"})
    public PricerLabelProperty(String id, String barcode, String name, String value, Date dateModified, Boolean current) {
        this.id = id;
        this.barcode = barcode;
        this.name = name;
        this.value = value;
        this.dateModified = dateModified;
        this.current = current;
    }

}
