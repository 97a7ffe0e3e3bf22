package se.tortevio.esl.backoffice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ItemEslLinkStatus;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

/**
 * The internal Back Office Service
 *
 */
public interface BackOfficeServiceInternal extends BackOfficeService {
	/**
	 * Initiates the Back Office Service
	 */
	void init();

	/**
	 * Handles a single Back Office Item Update
	 * @param item the item to update
	 * @param source who supplied the item update
	 * @return the update status
	 */
	UpdateStatus updateItem(final Item item, final BackOfficeCommandSource source);

	/**
	 * Handles list of Back Office Item Update
	 * @param items the items to update
	 * @param source who supplied the item update
	 * @return the update status
	 */
	UpdateStatus updateItems(List<Item> items, final BackOfficeCommandSource source);

	/**
	 * Start the processing threads
	 */
	void startProcessingThreads();

	/**
	 * Process incoming back office commands
	 */
	void process();

	/**
	 * Queue a Back Office Update to be processed
	 * @param command the Back Office Update to queue
	 * @return the update status
	 */
	UpdateStatus queueUpdate(BackOfficeCommand command);

	/**
	 * Save or update a back office command
	 */
	BackOfficeCommand save(BackOfficeCommand backOfficeCommand);

	/**
	 * Save or update a back office command entry
	 * @param entry to be persisted
	 */
	void save(BackOfficeCommandEntry entry);


	/**
	 * Save or update a bunch of back office command entries
	 * @param entry to be persisted
	 */
	void save(List<BackOfficeCommandEntry> entry);

	/**
	 * Remove history older than configured number of days
	 */
	void removeExpiredHistory();

	/**
	 * Get last {@link BackOfficeCommandHistory}
	 * @return the history, null if no history exists
	 */
	BackOfficeCommandHistory getLatestHistory();

	/**
	 * Get a specific {@link BackOfficeCommandHistory}
	 * @param id of the history we seek
	 * @return the history, null if no history exists
	 */
	BackOfficeCommandHistory getHistoryById(final long id);


	/**
	 * Get a specific {@link BackOfficeCommandHistory}
	 * @param name of the history, same as filename, we seek
	 * @return the history, null if no history exists
	 */
	BackOfficeCommandHistory getHistoryByName(final String name);


	/**
	 * Return a paged result of all back history commands
	 * @param page which page that should be retrieved
	 * @return paged history
	 */
	Page<BackOfficeCommandHistory> getCommandHistory(final int page);

	/**
	 * Get number of items affected by this job, includes item create and update
	 * @param history we seek
	 * @return number of items affected
	 */
	long getItemsAffected(final BackOfficeCommandHistory history);


	/**
	 * Get number of esls affected by this job, includes esl create and update
	 * @param history we seek
	 * @return number of esls affected
	 */
	long getEslsAffected(final BackOfficeCommandHistory history);

	/**
	 * Get number of records handled by this download
	 * @param history we seek
	 * @return number of records processed excluding duplicates
	 */
	long getNumberOfRecords(BackOfficeCommandHistory history);

	/**
	 * Get command types processed in this manifest
	 * @param history the manifest we seek
	 * @return a collection of {@link CommandType#name()} types
	 */
	Collection<String> getCommandTypes(BackOfficeCommandHistory history);

	/**
	 * Get update statuses of this manifest
	 * @param history the update status
	 * @return a map with how the commands ended
	 */
	Map<ResultCode, Long> getUpdateStatusCounts(BackOfficeCommandHistory history);

	/**
	 * Number of records processed
	 * @param history the history seek
	 * @return number of records processed
	 */
	long getNumberOfRecordsProcessed(BackOfficeCommandHistory history);

	/**
	 * Get all esl ids that has items that has been affected by this manifest
	 * @param history the manifest to get info about
	 * @return a list excluding duplicates
	 */
	List<ItemEslLinkStatus> getAffectedLabels(BackOfficeCommandHistory history);

	/**
	 * Count number of ESLs in certain states after manifest is done
	 * @param backOfficeCommandHistory that history we should look at
	 * @return a map with a subset of ESLs states
	 */
	Map<ESLState, Long> getEslStateCounts(BackOfficeCommandHistory backOfficeCommandHistory);

	/**
	 * Kill command that might be stuck
	 */
	void resultWatchdog();

	/**
	 * Updates the ESL properties of all ESLs based on input data
	 *
	 * @param esls The ESL data which to update
	 * @return String which contains info regarding action taken
	 * @throws InvalidBarcodeException If inputed data contains invalid barcode
	 */
	String updateEslProperties(final List<ESL> esls) throws InvalidBarcodeException, UnknownDeviceTypeException;


	/**
	 * Un/link ESLs from/to certain Item
	 *
	 * @param esls The ESL data which to process
	 * @return String which contains info regarding action taken
	 * @throws InvalidBarcodeException If inputed data contains invalid barcode
	 */
	String updateLinkProperties(final List<ESL> esls) throws InvalidBarcodeException, UnknownDeviceTypeException;

	/**
	 * Get a specific {@link se.tortevio.basesupport.pojo.general.UpdateStatus}
	 * @param id of the status we seek
	 * @return the update status
	 */
	se.tortevio.basesupport.pojo.general.UpdateStatus getUpdateStatus(final int id);

	/**
	 * Get latest {@link se.tortevio.basesupport.pojo.general.UpdateStatus}
	 * @param fileName of the status we seek
	 * @return the latest update status
	 */
	se.tortevio.basesupport.pojo.general.UpdateStatus getLastUpdateStatusByFileName(final String fileName);

	/**
	 * Process all {@link BackOfficeCommand}'s that did not finish
	 */
    void processIncompleted();
}
