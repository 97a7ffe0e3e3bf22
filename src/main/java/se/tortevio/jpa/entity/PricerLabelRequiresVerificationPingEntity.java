/*
 * Marks a label barcode, stored as the key in the BARCODE column, with the time of its last
 * update, one row per barcode.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Table(name = "pricerlabel_requires_verification_ping")
@Entity
@Data
public class PricerLabelRequiresVerificationPingEntity implements Serializable {

    @Id
    @Column(name = "BARCODE")
    private String rawBarcode;

    @Column(name = "LAST_UPDATE")
    private Date lastUpdate;
}
