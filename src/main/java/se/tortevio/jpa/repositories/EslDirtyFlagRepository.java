/*
 * Tracks "dirty" labels as rows in esl_dirty_flag keyed by plbarcode, with a native insert that
 * adds a flag and findAll that reads them back.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import se.tortevio.jpa.entity.EslDirtyFlag;

public interface EslDirtyFlagRepository extends CrudRepository<EslDirtyFlag, String> {

    /**
     * Redeclared to return a List instead of the Iterable inherited from CrudRepository.
     */
    @Override
    List<EslDirtyFlag> findAll();

    /**
     * MySQL INSERT IGNORE skips the row instead of failing on a duplicate key. Like any JPA update
     * query, it must run inside a transaction.
     */
    @Modifying
    @Query(value = "INSERT IGNORE INTO esl_dirty_flag(plbarcode) VALUES (:barcode)", nativeQuery = true)
    void flagEsl(@Param("barcode") String barcode);

}
