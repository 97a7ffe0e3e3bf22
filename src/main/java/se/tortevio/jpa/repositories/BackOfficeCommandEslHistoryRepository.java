/*
 * Repository for per-label (ESL) history rows, each tied to an entry history that belongs to a
 * command history. Its queries navigate that chain to aggregate one command. They count distinct
 * barcodes, count by state, list barcode, item and state, and find the latest transmission end. It
 * also looks up a row by entry id and barcode and bulk-deletes old rows.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEslHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

@Repository
public interface BackOfficeCommandEslHistoryRepository extends PagingAndSortingRepository<BackOfficeCommandEslHistory, Long> {

    /**
     * A label appearing under several entries of the command is counted once, by barcode.
     */
    @Query("select count(distinct e.barcode) from BackOfficeCommandEslHistory e where e.backOfficeCommandEntryHistory.backOfficeCommandHistory=:cmd")
    long countByCommand(@Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory);

    /**
     * Each Object[] row is {state, count} for one distinct state.
     */
    @Query("select e.state, count(e) from BackOfficeCommandEslHistory e where e.backOfficeCommandEntryHistory.backOfficeCommandHistory=:cmd group by e.state")
    List<Object[]> getStatusCounts(@Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory);

    /**
     * Each Object[] row is {barcode, itemId, state}, sorted by barcode, so a label linked to
     * several items gives adjacent rows.
     */
    @Query("select e.barcode, e.backOfficeCommandEntryHistory.itemId, e.state from BackOfficeCommandEslHistory e where e.backOfficeCommandEntryHistory.backOfficeCommandHistory=:cmd order by e.barcode")
    List<Object[]> getEslLinkAndStatus(
            @Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory
    );

    /**
     * Latest transmission end over the command's labels; null when the command has no label rows.
     */
    @Query("select max(e.transmissionEndTime) from BackOfficeCommandEslHistory e where e.backOfficeCommandEntryHistory.backOfficeCommandHistory=:cmd")
    Date getTransmissionEnd(@Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory);
    
    /**
     * Null when nothing matches. If more than one row matches, Spring Data throws because a single
     * result is expected.
     */
    @Query("select e from BackOfficeCommandEslHistory e where e.backOfficeCommandEntryHistory.id=:id and e.barcode=:barcode")
    BackOfficeCommandEslHistory findByUpdateIdAndBarcode(@Param("id") Long id, @Param("barcode") String barcode);

    /**
     * Deletes rows of every entry history whose id is strictly below the given id, not only those
     * of that one id.
     */
    @Modifying
    @Query("delete from BackOfficeCommandEslHistory e where e.backOfficeCommandEntryHistory.id < :id")
    void deleteByBackOfficeCommandEntryHistoryId(@Param("id") Long id);

}
