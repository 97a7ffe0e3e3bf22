/*
 * Spring Data repository for access code entities keyed by a string id, with one finder on the
 * released flag and one query that reads just the access code for a barcode.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.EslAccessCode;

@Repository
public interface EslAccessCodeRepository extends CrudRepository<EslAccessCode, String> {

    List<EslAccessCode> findByReleased(boolean released);

    /**
     * Returns only the accessCode column, so no entity is loaded; the result is null when no row
     * has the barcode.
     */
    @Query("select eac.accessCode from EslAccessCode as eac where eac.barcode=:barcode")
    Integer findOneAccessCode(@Param("barcode") String barcode);
}
