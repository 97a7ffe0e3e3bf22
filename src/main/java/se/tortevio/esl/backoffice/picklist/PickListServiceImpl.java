/*
 * Implements the pick-list service on the pick-list and pick-list-item repositories, taking the
 * clock from DateTimeService and the history length from system parameters. A change to COMPLETED
 * also writes the output file through the injected writer, inside the same transaction. The
 * picking methods change loaded entities without an explicit save and rely on the surrounding
 * transaction to persist them. Statistics come from repository queries and are cached in a field,
 * computed lazily on first use and refreshed weekly by a scheduled job.
 */
package se.tortevio.esl.backoffice.picklist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatistics;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;
import se.tortevio.jpa.repositories.PickListItemRepository;
import se.tortevio.jpa.repositories.PickListRepository;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseRequired;

@Service("PickListService")
public class PickListServiceImpl implements PickListServiceInternal {

	private static final Logger log = LogManager.getLogger(PickListServiceImpl.class);

	private PickListRepository pickListRepository;
	private PickListItemRepository pickListItemRepository;
	private SystemParameterInternal systemParameter;
	private DateTimeService dateTimeService;
	private PickListOutputFileWriter pickListOutputFileWriter;
	/**
	 * Cached result of the last statistics run; it stays null until getPickListStatistics or the
	 * scheduled update first fills it.
	 */
	private PickListStatistics pickListStatistics;

	@Autowired
	public PickListServiceImpl(PickListRepository pickListRepository,
			PickListItemRepository pickListItemRepository, SystemParameterInternal systemParameter,
			DateTimeService dateTimeService, PickListOutputFileWriter pickListOutputFileWriter) {

		this.pickListRepository = pickListRepository;
		this.pickListItemRepository = pickListItemRepository;
		this.systemParameter = systemParameter;
		this.dateTimeService = dateTimeService;
		this.pickListOutputFileWriter = pickListOutputFileWriter;
	}

	@Transactional
	@LicenseRequired(LicenseFeature.FEATURE_CLICK_AND_COLLECT)
	@Override
	public PickList savePickList(PickList pickList) {
		return pickListRepository.save(pickList);
	}

	@Override
	public Page<PickList> getPickLists(Pageable pageable, PickListStatus pickListStatus) {

		// A null status means no filter, so every pick list is returned page by page.
		if (pickListStatus == null) {
			return pickListRepository.findAll(pageable);
		}
		return pickListRepository.findByStatus(pageable, pickListStatus);

	}

	@Transactional(readOnly = true)
	@Override
	public PickList getPickList(Long pickListId) {
		return pickListRepository.findOne(pickListId);
	}

	@Transactional(readOnly = true)
	@Override
	public PickList getPickList(String orderNumber) {
		return pickListRepository.findByOrderNumber(orderNumber);
	}

	@Transactional
	@Override
	public void removePickList(Long pickListId) {
		pickListRepository.delete(pickListId);
	}

	@Transactional
	@Override
	public void removeExpiredPickLists() {

		// The day length fits in int arithmetic, and multiplying by this long widens recordDays.
		// So 30 days gives 2,592,000,000 ms without overflow, and every pick list created before
		// now minus that age is deleted.
		long millisecondsInDay = 24 * 60 * 60 * 1000;
		int recordDays = systemParameter.getInt(SystemParameters.BACK_OFFICE_HISTORY);
		long recordAge = recordDays * millisecondsInDay;

		Date testDate = new Date(dateTimeService.getCurrentTimeMillis() - recordAge);

		Iterable<PickList> pickLists = pickListRepository.findByCreatedBefore(testDate);

		pickListRepository.delete(pickLists);

	}

	@Transactional
	@Override
	public void changePickListStatus(Long pickListId, PickListStatus pickListStatus) {

		// The loaded entity is managed by the transaction, so the new status and change date are
		// persisted at commit without a call to save.
		PickList pickList = pickListRepository.findOne(pickListId);

		pickList.setStatus(pickListStatus);
		pickList.setChanged(dateTimeService.getCurrentDate());

		// The file is written before commit, so a failed write rolls the status change back.
		if (pickListStatus == PickListStatus.COMPLETED) {
			pickListOutputFileWriter.writeFile(pickList);
		}
	}

	@Transactional
	@Override
	public void pickItem(Long pickListItemId, String itemId) {

		PickListItem pickItem = pickListItemRepository.findOne(pickListItemId);

		// A null list means nothing has been picked yet. Each call appends one id, so scanning the
		// same id twice records it twice, and the pick time moves to the latest scan.
		List<String> actualItemIds = pickItem.getActualItemIds();

		if (actualItemIds == null) {
			actualItemIds = new ArrayList<>();
		}

		actualItemIds.add(itemId);

		pickItem.setActualItemIds(actualItemIds);
		pickItem.setPickTime(dateTimeService.getCurrentDate());

	}

	@Transactional
	@Override
	public void skipRemainingItems(Long pickListItemId) {
		PickListItem pickItem = pickListItemRepository.findOne(pickListItemId);
		// Skipping only stamps the pick time and keeps any ids already picked, which sets it apart
		// from unpickAllItems clearing both.
		pickItem.setPickTime(dateTimeService.getCurrentDate());
	}

	@Transactional
	@Override
	public void unpickAllItems(Long pickListItemId) {
		PickListItem pickItem = pickListItemRepository.findOne(pickListItemId);
		pickItem.setActualItemIds(null);
		pickItem.setPickTime(null);
	}

	@Override
	public PickListStatistics getPickListStatistics() {

		// Statistics are recomputed when none are cached or the cached object reports no values;
		// otherwise the last computed object is returned until the weekly job replaces it.
		if (pickListStatistics == null || !pickListStatistics.hasStatisticValues()) {
			updatePickListStatistics();
		}

		return pickListStatistics;
	}

	@Override
	@Scheduled(cron = "0 0 1 * * MON") // 01:00 every Monday.
	public void updatePickListStatistics() {

		log.info("L44284 : Updating Pick List Statistics");

		Long averageRegisteredOrders = pickListRepository.getAverageRegisteredOrders();
		Long averageItemsPerOrder = pickListItemRepository.getAverageItemsPerOrder();
		Long averagePickingTimePerItem = pickListItemRepository.getAveragePickingTimePerItem();
		List<Object[]> orderDistribution = pickListRepository.getOrderDistribution();

		Map<Integer, Long> distributionMap = new HashMap<>();
		// Each row is a key and a count, so [3, BigDecimal 12] becomes 3 -> 12; a repeated key
		// keeps the count of its last row.
		for (Object[] distro : orderDistribution) {
			distributionMap.put((Integer) distro[0], ((BigDecimal) distro[1]).longValue());
		}

		pickListStatistics = PickListStatistics.createPickListStatistics(averageRegisteredOrders, averageItemsPerOrder,
				averagePickingTimePerItem, distributionMap);

	}
}
