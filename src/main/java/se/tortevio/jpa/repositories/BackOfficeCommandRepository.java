/*
 * Paging repository for back-office commands plus a custom cascading delete. It finds commands
 * whose file is done but not yet processed, in id order, and commands whose file processing has
 * not finished. It also splits processed commands into those whose entries are all processed and
 * those with at least one unprocessed entry.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

@Repository
public interface BackOfficeCommandRepository extends PagingAndSortingRepository<BackOfficeCommand, Long>, BackOfficeCommandRepositoryCustom {

	/**
	 * #{#entityName} resolves to this repository's entity name. The query returns file-processed
	 * commands not yet processed, oldest id first.
	 */
	@Query("select b from  #{#entityName} b where b.fileProcessingDone is not null and b.processed = 0 order by b.id asc")
	public Iterable<BackOfficeCommand> findPending();
	
	public List<BackOfficeCommand> findByFileProcessingDoneIsNull();
	
	/**
	 * Processed commands with no unprocessed entry; a command with no entries counts as completed.
	 */
	@Query("select distinct bc from  #{#entityName} bc where bc.processed=1 and not exists (select bce from BackOfficeCommandEntry bce where bce.backOfficeCommand = bc and bce.processed = 0)")
	public List<BackOfficeCommand> getCompleted();
	
	/**
	 * The complement among processed commands: at least one entry still has processed = 0.
	 */
	@Query("select distinct bc from  #{#entityName} bc where bc.processed=1 and exists (select bce from BackOfficeCommandEntry bce where bce.backOfficeCommand = bc and bce.processed = 0)")
	public List<BackOfficeCommand> getIncompleteCommands();
	
}
