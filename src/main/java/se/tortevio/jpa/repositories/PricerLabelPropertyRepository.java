/*
 * Versioned label properties, looked up as the single current entry for a barcode and property
 * name.
 */
package se.tortevio.jpa.repositories;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.PricerLabelProperty;

@Repository
public interface PricerLabelPropertyRepository extends CrudRepository<PricerLabelProperty, String> {
    /**
     * Only rows flagged current match. None gives an empty Optional, and two current rows make the
     * call throw.
     */
    Optional<PricerLabelProperty> findByBarcodeAndNameAndCurrentTrue(String barcode, String name);
}
