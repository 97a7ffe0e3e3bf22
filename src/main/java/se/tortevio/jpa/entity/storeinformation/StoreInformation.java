/*
 * Maps the store_information row: name, chain, address lines, zip code, country and a statistics
 * switch. The weekday hours live on store_business_hours, joined through STORE_INFORMATION_ID.
 * Saving or removing the store cascades to its hours, and the store writes that join column. The
 * id uses PricerGenerator, like StoreBusinessHours.
 */
package se.tortevio.jpa.entity.storeinformation;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Name, address and business hours of the store. Only one row is meant to exist.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "store_information")
public class StoreInformation {

    /**
     * A primitive int, so an unsaved instance has id 0 rather than null.
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private int id;

    @Column(name = "STORE_NAME")
    private String storeName;

    @Column(name = "STORE_CHAIN")
    private String storeChain;

    @Column(name = "ADDRESS1")
    private String address1;

    @Column(name = "ADDRESS2")
    private String address2;

    @Column(name = "ADDRESS3")
    private String address3;

    @Column(name = "ZIP_CODE")
    private String zipCode;

    @Column(name = "COUNTRY")
    private String country;

    /**
     * A primitive boolean, so it reads false until it is set.
     */
    @Column(name = "STATISTICS_ENABLED")
    private boolean statisticsEnabled;

    // Read outside transactions, so loaded with the store by a separate select.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "STORE_INFORMATION_ID")
    private List<StoreBusinessHours> businessHours;
}
