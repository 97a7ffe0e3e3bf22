/*
 * Records and reports the history of back-office command processing in three linked tables:
 * command history, entry history per command, and per-ESL history per entry, each reached through
 * its own repository. Processing code writes result codes, label counts, price-change flags and
 * ESL states as it goes. The counts and maps it reads back are combined by
 * getBackOfficeCommandStatus into one BackOfficeCommandStatus per command, listed twenty at a time
 * by getHistoryPage. A shared map of semaphores keyed by entry id makes addEsl wait for an entry
 * registered by prepareAdd until afterAdd or removeUnnecessaryLock releases it.
 * removeExpiredHistory drops commands older than a configured number of days.
 */
package se.tortevio.esl.backoffice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ItemEslLinkStatus;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEntryHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEslHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.repositories.BackOfficeCommandEntryHistoryRepository;
import se.tortevio.jpa.repositories.BackOfficeCommandEslHistoryRepository;
import se.tortevio.jpa.repositories.BackOfficeCommandHistoryRepository;

@Service
public class BackOfficeHistoryServiceImpl implements BackOfficeHistoryService {
	
	private static final Logger log = LogManager.getLogger(BackOfficeHistoryServiceImpl.class);

	@Autowired
	private BackOfficeCommandHistoryRepository backOfficeCommandHistoryRepository;
	
	@Autowired
	private BackOfficeCommandEntryHistoryRepository backOfficeCommandEntryHistoryRepository;
	
	@Autowired
	private BackOfficeCommandEslHistoryRepository backOfficeCommandEslHistoryRepository;
	
	@Autowired
	private SystemParameterInternal systemParameter;
	
	@Autowired
	private DateTimeService dateTimeService;
	
	// Per command entry id: makes addEsl wait until the entry has been added (see prepareAdd/afterAdd)
	private Map<Long,Semaphore> lockHashMap = new ConcurrentHashMap<>();
	
	@Override
	@Transactional
	public BackOfficeCommandHistory saveBackOfficeCommandHistory(BackOfficeCommandHistory commandHistory) {
		return backOfficeCommandHistoryRepository.save(commandHistory);
	}

	@Override
	@Transactional
	public BackOfficeCommandEntryHistory saveBackOfficeCommandEntryHistory(
			BackOfficeCommandEntryHistory entryHistory) {
		return backOfficeCommandEntryHistoryRepository.save(entryHistory);
	}

	@Override
	@Transactional
	public void setResultCode(Long commandEntryId, ResultCode resultCode) {
		backOfficeCommandEntryHistoryRepository.updateResultCode(commandEntryId, resultCode);
	}

	@Override
	@Transactional
	public void setLabelsAffected(BackOfficeCommandEntryHistory entryHistory,
			int labelsAffected) {
		backOfficeCommandEntryHistoryRepository.updateLabelsAffected(entryHistory.getId(), labelsAffected);
	}

	@Override
	@Transactional
	public void removeExpiredHistory() {
		// The parameter is a number of days kept before a command counts as expired.
		int backOfficeHistory = systemParameter.getInt(SystemParameters.BACK_OFFICE_HISTORY);

		// All factors are long because an int product overflows past about 24 days; 30 days gives
		// 2,592,000,000 ms, which is above the int maximum.
		long expire = 1000L*60L*60L*24L * backOfficeHistory;
		Date expireDate = new Date(dateTimeService.getCurrentTimeMillis() - expire);
		
		List<Long> ids = backOfficeCommandHistoryRepository.findIdByFileProcessingStartedBefore(expireDate);
		
		// Each expired command's entry rows are deleted before the command row, so no entry is
		// left referring to a removed command.
		for (Long id: ids) {
			backOfficeCommandEntryHistoryRepository.deleteByBackOfficeCommandHistoryId(id);
			backOfficeCommandHistoryRepository.delete(id);
		}
		
		// Runs after the entry rows are gone, so getMinId is taken over the entries that remain.
		backOfficeCommandEslHistoryRepository.deleteByBackOfficeCommandEntryHistoryId(backOfficeCommandEntryHistoryRepository.getMinId());
		
	}


	@Override
	public BackOfficeCommandHistory getLatest() {
		// A one-row page keeps only the first result in findLatest's order; null is returned when
		// there is no history at all.
		List<BackOfficeCommandHistory> l = backOfficeCommandHistoryRepository.findLatest(new PageRequest(0, 1));
		if (l.isEmpty()) {
			return null;
		} else {
			return l.get(0);
		}
	}

	@Override
	public BackOfficeCommandHistory getById(long id) {
		return backOfficeCommandHistoryRepository.findOne(id);
	}

	@Override
	public BackOfficeCommandHistory getByName(String name) {
		// Only all-digit names are used as ids: "42" looks up id 42, while "abc" or an empty
		// string gives null. A digit string too long for a long makes parseLong throw
		// NumberFormatException.
		if (name.matches("^\\d+$")) {
			return getById(Long.parseLong(name));
		} else {
			return null;
		}
	}

	@Override
	@Transactional
	public void addEsl(Long updateId, ValidESLBarcode barcode, ESLState state) {
		
		// A semaphore exists only if prepareAdd registered this entry. acquire blocks until
		// afterAdd or removeUnnecessaryLock releases permits. The mapping is then removed, so
		// later calls for the same entry skip the wait.
		Semaphore s = lockHashMap.get(updateId);
		if (s!=null) {
			try {
				s.acquire();
			} catch (InterruptedException e) {
				log.error("L44691 : Interrupted"); //$NON-NLS-1$
				// Thread.interrupted() clears the interrupt flag. The ESL row is not saved on this
				// path.
				Thread.interrupted();
				return;
			}
			lockHashMap.remove(updateId);
		}
		
		// Looked up only after the wait, so the entry row written before afterAdd is there to link
		// to.
		BackOfficeCommandEntryHistory eh = backOfficeCommandEntryHistoryRepository.findOne(updateId);
		backOfficeCommandEslHistoryRepository.save(new BackOfficeCommandEslHistory(barcode, state, eh, dateTimeService.getCurrentDate()));
		
	}

	@Override
	@Async
	@Transactional
	public void updateEsl(Long updateId, ValidESLBarcode barcode, ESLState state) {
		BackOfficeCommandEslHistory eslHistory = backOfficeCommandEslHistoryRepository.findByUpdateIdAndBarcode(updateId, barcode.getBarcode());
		eslHistory.setState(state);
		eslHistory.setTransmissionEndTime(dateTimeService.getCurrentDate());
	}


	@Override
	public Page<BackOfficeCommandHistory> getAllHistory(int page) {
		// Page indexes start at 0. Twenty commands per page, newest fileProcessingStarted first.
		return backOfficeCommandHistoryRepository.findAll(new PageRequest(page, 20, new Sort(Sort.Direction.DESC, "fileProcessingStarted") ));
	}

	@Override
	public long getEslsAffected(BackOfficeCommandHistory history) {
		return backOfficeCommandEslHistoryRepository.countByCommand(history);
	}
	
	@Override
	public long getItemsAffected(BackOfficeCommandHistory history) {
		return backOfficeCommandEntryHistoryRepository.countItemUpdatesByCommand(history);
	}

	@Override
	public long getRecords(BackOfficeCommandHistory history) {
		return backOfficeCommandEntryHistoryRepository.countRecordsByCommand(history);
	}

	@Override
	public Collection<String> getCommandTypes(BackOfficeCommandHistory history) {
		return backOfficeCommandEntryHistoryRepository.getTypes(history);
	}

	@Override
	public Map<ResultCode, Long> getStatusCounts(BackOfficeCommandHistory history) {
		Map<ResultCode, Long> status = new HashMap<>();
		// Each row is [ResultCode, count]. Rows with a null code are skipped, so entries without a
		// result are not counted here.
		for (Object[] row : backOfficeCommandEntryHistoryRepository.getStatusCounts(history)) {
			ResultCode p = (ResultCode) row[0];
			Long count = (Long) row[1];
			
			if (p != null) {
				status.put(p, count);
			}
		}
		
		return status;
	}

	@Override
	public List<ItemEslLinkStatus> getAffectedLabels(BackOfficeCommandHistory history) {
		List<ItemEslLinkStatus> labels = new ArrayList<>();
		ItemEslLinkStatus currentStatus = null;
		
		// Rows for the same barcode are merged only when they are adjacent. For example, (B1,I1),
		// (B1,I2), (B2,I3) gives B1 with [I1,I2] and B2 with [I3]. The state kept for each label
		// is taken from its first row.
		for (Object[] row : backOfficeCommandEslHistoryRepository.getEslLinkAndStatus(history)) {
			String barcode = (String) row[0];
			String itemId = (String) row[1];
			ESLState state = (ESLState) row[2];
			
			if (currentStatus != null && currentStatus.getBarcode().equals(barcode)) {
				currentStatus.getItemId().add(itemId);
			} else {
				// Wrapped in an ArrayList because singletonList cannot grow, and later rows for
				// the same barcode add their item ids.
				currentStatus = new ItemEslLinkStatus(barcode, new ArrayList<>(Collections.singletonList(itemId)), state);
				labels.add(currentStatus);
			}
		}
		
		return labels;
	}

	@Override
	public Map<ESLState, Long> getStateCounts(BackOfficeCommandHistory history) {
		Map<ESLState, Long> status = new HashMap<>();
		
		// Each row is [ESLState, count]. Null states are left out, as in getStatusCounts.
		for (Object[] row : backOfficeCommandEslHistoryRepository.getStatusCounts(history)) {
			ESLState p = (ESLState) row[0];
			Long count = (Long) row[1];
			
			if (p != null) {
				status.put(p, count);
			}
		}
		
		return status;
	}

	@Override
	@Transactional
	public void setDone(BackOfficeCommandHistory history) {
		// Stamps the back-office processing-done time with the current calendar.
		backOfficeCommandHistoryRepository.setDone(history, dateTimeService.getCurrentCalendar());
	}

	@Override
	public Date getTransmissionEnd(BackOfficeCommandHistory history) {
		return backOfficeCommandEslHistoryRepository.getTransmissionEnd(history);
	}

	@Override
	@Transactional
	public void setPriceChange(Long commandEntryId) {
		// Only ever sets the price-change flag to true. Nothing here clears it.
		backOfficeCommandEntryHistoryRepository.updatePriceChange(commandEntryId, true);
	}

	@Override
	@Transactional(readOnly = true)
	public HistoryPage getHistoryPage(int index) {
		List<BackOfficeCommandStatus> historyCommands = new ArrayList<>();
		
		Page<BackOfficeCommandHistory> pageResult = getAllHistory(index);
		// The total page count comes from the same query as the page, so both use the page size of
		// 20.
		int nbrOfPages = pageResult.getTotalPages();
		
		for (BackOfficeCommandHistory h : pageResult) {
			historyCommands.add(getBackOfficeCommandStatus(h));
		}
		
		return new HistoryPage(historyCommands, nbrOfPages);
	}

	@Override
	@Transactional(readOnly = true)
	public BackOfficeCommandStatus getBackOfficeCommandStatus(BackOfficeCommandHistory h) {
		Map<ESLState, Long> stateCounts = getStateCounts(h);
		Map<ResultCode, Long> statusCounts = getStatusCounts(h);
		
		long error = 0;
		
		// Sums the counts of every failing result code. For example, two failing codes with 2 and
		// 1 entries plus a passing code with 5 give an error count of 3.
		for (Map.Entry<ResultCode, Long> error1 : statusCounts.entrySet()) {
			if (error1.getKey().isFailed()) {
				error += error1.getValue();
			}
		}
		
		long esls = getEslsAffected(h);
		long items = getItemsAffected(h);
		long records = getRecords(h);

		Date start = h.getFileProcessingStarted();
		// The done time is stored as a Calendar and converted to a Date, with null kept for
		// commands that have not finished.
		Date backOfficeProcessingDone = h.getBackOfficeProcessingDone() == null ? null : h.getBackOfficeProcessingDone().getTime();
		Date transmissionEnd = getTransmissionEnd(h);
		
		// Strip any prefix up to the first ':'
		String resultMessage = h.getResultFileName(); 
		// The test is > 0, so a name such as ":x" that starts with a colon stays unchanged, while
		// "abc:out.xml" becomes "out.xml".
		if (resultMessage != null && resultMessage.indexOf(':') > 0) {
			resultMessage = resultMessage.substring(resultMessage.indexOf(':')+1);
		}
		
		// All three file names are cut down to their last path element by basename.
		return new BackOfficeCommandStatus(h.getId(), this.basename(h.getDataFileName()), this.basename(h.getMessageFileName()), this.basename(resultMessage), h.getSource(), records, error, items, esls, stateCounts, statusCounts, start, backOfficeProcessingDone, transmissionEnd, h.getDataFileSize());
	}

	@Override
	@Transactional(readOnly = true)
	public BackOfficeCommandStatus getBackOfficeCommandStatus(long id) {
		return getBackOfficeCommandStatus(getById(id));
	}

	@Override
	public void prepareAdd(BackOfficeCommandEntry commandEntry) {
		// Only ESL commands and item updates get a lock. addEsl calls for other entries find no
		// semaphore and proceed at once. With zero permits, every acquire blocks until a release.
		if (commandEntry instanceof BackOfficeEslCommand
				|| commandEntry instanceof BackOfficeItemUpdate) {
			Semaphore s = new Semaphore(0);
			lockHashMap.put(commandEntry.getId(), s);
		}
	
	}

	@Override
	public void afterAdd(BackOfficeCommandEntry commandEntry) {
		Semaphore s = lockHashMap.get(commandEntry.getId());
		if (s!=null) {
			// 10,000 permits let that many waiting or later addEsl calls pass, each taking one.
			// The mapping itself is removed by the first addEsl that gets through.
			s.release(10000);
		}
	}
	
	@Override
	public void removeUnnecessaryLock(Long commandId) {
		// Releases permits before dropping the mapping, so any thread still blocked in addEsl is
		// let through rather than left waiting forever.
		Semaphore s = lockHashMap.get(commandId);
		if (s != null) {
			if (s.hasQueuedThreads()) {
				log.error("L45468 : Unnecessary locks removed with threads waiting (this should never happen)"); //$NON-NLS-1$
			}
			s.release(10000);
			lockHashMap.remove(commandId);
		}
	}

	private String basename(String filename) {
		if (filename == null) {
			return null;
		} else {
			// Keeps only the last path element, so "/in/data/file.dat" becomes "file.dat".
			return new File(filename).toPath().getFileName().toString();
		}
	}
	
}
