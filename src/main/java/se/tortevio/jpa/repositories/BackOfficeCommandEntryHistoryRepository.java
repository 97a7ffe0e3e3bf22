/*
 * Repository for per-entry history rows of a back-office command. It has paged lookup by parent
 * command and JPQL bulk updates of single columns by id. Its aggregate queries summarise one
 * command's entries: distinct items touched, row count, distinct types, and per-result-code
 * counts. The @Modifying updates and deletes run straight against the database, so entities
 * already loaded in the persistence context keep their old values until refreshed or cleared.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEntryHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

@Repository
public interface BackOfficeCommandEntryHistoryRepository extends PagingAndSortingRepository<BackOfficeCommandEntryHistory, Long> {

    /**
     * Returns one page of entries belonging to the given command; the Pageable sets page size,
     * offset and any sort.
     */
    public Page<BackOfficeCommandEntryHistory> getByBackOfficeCommandHistory(BackOfficeCommandHistory backOfficeCommandHistory, Pageable pageable);

    /**
     * Sets only resultCode on the row with the given id. No entity is loaded, and an id that
     * matches nothing updates zero rows without error.
     */
    @Query("update BackOfficeCommandEntryHistory b set b.resultCode=:resultCode where b.id=:id")
    @Modifying
    public void updateResultCode(@Param("id") Long id, @Param("resultCode") ResultCode resultCode);

    @Query("update BackOfficeCommandEntryHistory b set b.labelsAffected=:labelsAffected where b.id=:id")
    @Modifying
    public void updateLabelsAffected(@Param("id") Long id, @Param("labelsAffected") int labelsAffected);

    /**
     * Counts each item once, even if it has several update or delete entries. The type patterns
     * match any type string ending in ItemUpdate or ItemDelete. For example, two ItemUpdate rows
     * and one ItemDelete row for item 7 count as 1.
     */
    @Query("select count(distinct b.itemId) from BackOfficeCommandEntryHistory b where b.backOfficeCommandHistory=:cmd and (b.type like '%ItemUpdate' or b.type like '%ItemDelete')")
    public long countItemUpdatesByCommand(@Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory);

    @Query("select count(b) from BackOfficeCommandEntryHistory b where b.backOfficeCommandHistory=:cmd")
    public long countRecordsByCommand(@Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory);

    @Query("select distinct b.type from BackOfficeCommandEntryHistory b where b.backOfficeCommandHistory=:cmd")
    public List<String> getTypes(@Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory);

    /**
     * Each Object[] row is {resultCode, count} for one distinct result code within the command.
     */
    @Query("select b.resultCode, count(b) from BackOfficeCommandEntryHistory b where b.backOfficeCommandHistory=:cmd group by b.resultCode")
    public List<Object[]> getStatusCounts(@Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory);

    @Query("update BackOfficeCommandEntryHistory b set b.priceChange=:priceChange where b.id=:id")
    @Modifying
    public void updatePriceChange(@Param("id") Long id, @Param("priceChange") boolean priceChange);

    /**
     * Removes every entry row of the command whose id is given, in one statement that bypasses
     * entity cascades.
     */
    @Modifying
    @Query("delete from BackOfficeCommandEntryHistory b where b.backOfficeCommandHistory.id = :id")
    public void deleteByBackOfficeCommandHistoryId(@Param("id") Long id);
    
    /**
     * Lowest id in the whole table, not per command. It is null when the table is empty, hence the
     * Long wrapper.
     */
    @Query("select min(b.id) from BackOfficeCommandEntryHistory b")
    Long getMinId();
}
