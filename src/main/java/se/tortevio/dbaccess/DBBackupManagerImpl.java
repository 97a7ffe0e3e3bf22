/*
 * Deletes print batches older than a configured number of days. The retention period is read from
 * the DBConfigController singleton on each call, so a configuration change applies to the next
 * purge.
 */
package se.tortevio.dbaccess;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.repositories.PrintBatchRepository;

@Component("DBBackupManager")
public class DBBackupManagerImpl implements DBBackupManager {

	private static final Logger log = LogManager.getLogger(DBBackupManagerImpl.class);

	private final PrintBatchRepository printBatchRepository;

	@Autowired
	public DBBackupManagerImpl(PrintBatchRepository printBatchRepository) {
		this.printBatchRepository = printBatchRepository;
	}

	@Override
	@Transactional
	public void purgeDatabase() {
		// Requires DBConfigController to have been constructed and loaded; otherwise this chain
		// throws a NullPointerException.
		int retentionDays = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup()
				.getPrintOverlayPurgeDays();

		GregorianCalendar date = new GregorianCalendar();
		// Moves back whole days from now and keeps the time of day, so 30 days from noon gives
		// noon 30 days earlier. Batches dated before that are deleted in one transaction.
		date.add(Calendar.DAY_OF_MONTH, retentionDays * -1);
		printBatchRepository.deleteAllByBatchDateBefore(date.getTime());
	}

}
