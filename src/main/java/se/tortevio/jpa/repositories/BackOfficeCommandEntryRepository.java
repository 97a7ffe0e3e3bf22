/*
 * Paging repository for live back-office command entries. It also inherits the hand-written
 * operations of the custom interface. The queries page through a command's entries or only their
 * ids, find item ids submitted more than once in one command, mark all of a command's entries
 * processed in bulk, and fetch a command's item updates for a list of item ids.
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

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

@Repository
public interface BackOfficeCommandEntryRepository extends PagingAndSortingRepository<BackOfficeCommandEntry, Long>, BackOfficeCommandEntryRepositoryCustom {
	
    /**
     * Pages over ids only, so callers can walk a large command without loading full entries.
     */
    @Query("Select e.id from BackOfficeCommandEntry e where e.backOfficeCommand=:cmd")
    public Page<Long> getIdsByBackOfficeCommand(@Param("cmd") BackOfficeCommand cmd, Pageable pageable);

    public Page<BackOfficeCommandEntry> getByBackOfficeCommand(BackOfficeCommand backOfficeCommand, Pageable pageable);

    /**
     * Returns item ids that occur in two or more item updates of the same command. For example,
     * item 12 updated twice is returned once.
     */
    @Query("SELECT u.itemId FROM BackOfficeItemUpdate u WHERE u.backOfficeCommand =:cmd GROUP BY u.itemId HAVING COUNT(u) > 1")
    public List<String> getDuplicatedItems(@Param("cmd") BackOfficeCommand backOfficeCommand);

    /**
     * Single bulk update of every entry of the command. Entries already in the persistence context
     * keep their old processed value.
     */
    @Modifying
    @Query("update BackOfficeCommandEntry e set e.processed=1 where e.backOfficeCommand=:cmd")
    void setProcessed(@Param("cmd") BackOfficeCommand backOfficeCommand);
    
    /**
     * Matches only item updates of the given command whose itemId is one of those in the list.
     */
    @Query("select e from BackOfficeItemUpdate e where e.itemId in :itemIds and e.backOfficeCommand=:cmd")
    List<BackOfficeItemUpdate> getByBackOfficeCommandAndItemId(@Param("cmd") BackOfficeCommand backOfficeCommand, @Param("itemIds") List<String> articleIds);

}
