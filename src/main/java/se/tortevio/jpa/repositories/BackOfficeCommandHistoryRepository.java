/*
 * Repository for command history headers plus the custom statistics method. It finds ids of
 * commands started before a cutoff, pages the newest commands, and stamps the processing-done time
 * in bulk. It also aggregates entry and label history for commands finished after a given time:
 * labels affected, price changes, item updates, and labels in a given state.
 */
package se.tortevio.jpa.repositories;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

@Repository
public interface BackOfficeCommandHistoryRepository extends PagingAndSortingRepository<BackOfficeCommandHistory, Long>, BackOfficeCommandHistoryRepositoryCustom {

    /**
     * The comparison is strict; a command started exactly at the threshold is not returned.
     */
    @Query("select b.id from BackOfficeCommandHistory b where b.fileProcessingStarted < :threshold")
    List<Long> findIdByFileProcessingStartedBefore(@Param("threshold") Date threshold);

    /**
     * The Pageable limits the result. For example, first page with size 5 gives the five most
     * recently started commands.
     */
    @Query("select b from BackOfficeCommandHistory b order by b.fileProcessingStarted desc")
    List<BackOfficeCommandHistory> findLatest(Pageable pageable);
    
    /**
     * Bulk update matched by entity identity; a managed copy of the command keeps its old done
     * value.
     */
    @Modifying
    @Query("update BackOfficeCommandHistory b set b.backOfficeProcessingDone=:date where b=:cmd")
    void setDone(@Param("cmd") BackOfficeCommandHistory backOfficeCommandHistory, @Param("date") Calendar date);
    
    Iterable<BackOfficeCommandHistory> findByBackOfficeProcessingDoneAfter(Calendar date);
    
    /**
     * The sum is null when no entry matches, which the Integer return type allows.
     */
    @Query("select sum(b.labelsAffected) from BackOfficeCommandEntryHistory b where b.backOfficeCommandHistory.backOfficeProcessingDone > :date")
    Integer calculateNumberOfEslUpdatesAfter(@Param("date") Calendar date);
    
    /**
     * Sums labels affected only over ItemUpdate entries flagged as price changes, in commands done
     * after the date.
     */
    @Query("select sum(b.labelsAffected) from BackOfficeCommandEntryHistory b where b.type like '%ItemUpdate' and b.priceChange = true and b.backOfficeCommandHistory.backOfficeProcessingDone > :date")
    Integer calculateNumberOfPriceUpdatesAfter(@Param("date") Calendar date);
    
    /**
     * Counts entries, not labels, of ItemUpdate type in commands done after the date.
     */
    @Query("select count(b) from BackOfficeCommandEntryHistory b where b.type like '%ItemUpdate' and b.backOfficeCommandHistory.backOfficeProcessingDone > :date")
    Integer calculateNumberOfItemUpdatesAfter(@Param("date") Calendar date);

    /**
     * Counts label rows, not distinct labels, under ItemUpdate entries in the given state.
     */
    @Query("select count(e) from BackOfficeCommandEslHistory e "
            + "where e.backOfficeCommandEntryHistory.type like '%ItemUpdate' "
            + "and e.backOfficeCommandEntryHistory.backOfficeCommandHistory.backOfficeProcessingDone > :date "
            + "and e.state = :state")
    int calculateNumberOfEslInStateAfter(@Param("date") Calendar date, @Param("state")ESLState state);

}
