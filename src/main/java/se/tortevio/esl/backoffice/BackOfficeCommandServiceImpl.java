/*
 * Persists back-office commands and their entries through two repositories and starts the single
 * background thread that processes them. A command counts as an incomplete import while its
 * fileProcessingDone timestamp is null; queueUpdate sets that timestamp, and
 * findIncompleteImportIds and removeIncompleteImports act on the commands still lacking it.
 * startProcessingThreads seeds the thread's semaphore with the stored command count before
 * starting it, so the thread's loop starts with one permit per command already in the repository.
 */
package se.tortevio.esl.backoffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.repositories.BackOfficeCommandEntryRepository;
import se.tortevio.jpa.repositories.BackOfficeCommandRepository;

@Service("BackOfficeCommandServiceImpl")
public class BackOfficeCommandServiceImpl implements BackOfficeCommandService {

	private static final Logger log = LogManager.getLogger(BackOfficeCommandServiceImpl.class);

	@Autowired private BackOfficeCommandRepository backOfficeCommandRepository;

	@Autowired private BackOfficeCommandEntryRepository backOfficeCommandEntryRepository;

	@Autowired private BackOfficeCommandThread backOfficeCommandThread;

	@Autowired private DateTimeService dateTimeService;

	@Override
	@Transactional
	public BackOfficeCommand save(final BackOfficeCommand backOfficeCommand) {
		return backOfficeCommandRepository.save(backOfficeCommand);
	}

	@Override
	public int count() {
		final long size = backOfficeCommandRepository.count();
		// The long count is narrowed to int because it becomes the semaphore permit count in
		// startProcessingThreads.
		return (int) size;
	}

	@Override
	@Transactional(readOnly = true)
	public BackOfficeCommand getNext() {
		Iterable<BackOfficeCommand> boc = backOfficeCommandRepository.findPending();
		// Returns null when nothing is pending; otherwise the first command in whatever order
		// findPending yields.
		if (!boc.iterator().hasNext()) return null;
		return boc.iterator().next();
	}

	@Override
	@Transactional
	public void delete(final BackOfficeCommand backOfficeCommand) {
		backOfficeCommandRepository.delete(backOfficeCommand);
	}

	@Override
	@Transactional
	public void setProcessed(final BackOfficeCommand backOfficeCommand) {
		// Reloads the command by id so the flag is set on the repository's copy, not on the
		// instance passed in.
		BackOfficeCommand boc = backOfficeCommandRepository.findOne(backOfficeCommand.getId());
		boc.setProcessed(true);
		backOfficeCommandRepository.save(boc);
	}

	@Override
	public BackOfficeCommand get(final Long id) {
		return backOfficeCommandRepository.findOne(id);
	}

	@Override
	@Transactional(readOnly = false)
	public Collection<Long> findIncompleteImportIds() {
		final List<Long> retval = new ArrayList<>();
		// Only the ids are collected, not the entities, from the commands whose fileProcessingDone
		// is still null.
		final Collection<BackOfficeCommand> tryFirst = backOfficeCommandRepository.findByFileProcessingDoneIsNull();
		for (BackOfficeCommand cmd : tryFirst) {
			retval.add(cmd.getId());
		}
		return retval;
	}

	@Override
	@Transactional
	public void removeIncompleteImports() {
		final Collection<BackOfficeCommand> tryFirst = backOfficeCommandRepository.findByFileProcessingDoneIsNull();
		for (BackOfficeCommand cmd : tryFirst) {
			// Each incomplete command is removed through deleteCascade rather than plain delete.
			backOfficeCommandRepository.deleteCascade(cmd);
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void setResultCode(Long boceId, ResultCode code) {
		BackOfficeCommandEntry entry = backOfficeCommandEntryRepository.findOne(boceId);
		// No explicit save: the change is written when the new transaction commits, as JPA does
		// for a loaded entity. An unknown id is silently ignored.
		if (entry != null) entry.setResultCode(code);
	}

	@Override
	public List<BackOfficeCommand> getCompleted() {
		return backOfficeCommandRepository.getCompleted();
	}

	@Override
	public List<BackOfficeCommand> getIncompleteCommands() {
		return backOfficeCommandRepository.getIncompleteCommands();
	}

	@Override
	@Transactional
	public void removeCommand(BackOfficeCommand bo) {
		backOfficeCommandRepository.deleteCascade(bo);		
	}

	@Override
	public void startProcessingThreads() {
		// Permits equal every stored command, so one process() run follows per command. A Thread
		// can be started only once, so a second call throws IllegalThreadStateException.
		final int count = count();
		backOfficeCommandThread.initSemaphore(count);
		backOfficeCommandThread.start();
	}

	@Override
	@Transactional
	public BackOfficeCommand queueUpdate(BackOfficeCommand bo) {
		// A command with an id is replaced by its stored copy, so other changes on the passed
		// instance are dropped. A new command is stamped and saved as given.
		if (bo.getId() != null) bo = get(bo.getId());
		// Once stamped, the command no longer matches findByFileProcessingDoneIsNull.
		bo.setFileProcessingDone(dateTimeService.getCurrentDate());
		return save(bo);
	}

	@Override
	@Transactional
	public void setProcessed(Long boceId) {
		BackOfficeCommandEntry entry = backOfficeCommandEntryRepository.findOne(boceId);
		// As in setResultCode, the flag is written at commit, and an unknown id is ignored.
		if (entry != null) entry.setProcessed(true);
	}

}
