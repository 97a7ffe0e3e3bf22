/*
 * Adds housekeeping to the service: removing expired pick lists and the statistics refresh
 * scheduled for Monday at 01:00.
 */
package se.tortevio.esl.backoffice.picklist;

import org.springframework.scheduling.annotation.Scheduled;

public interface PickListServiceInternal extends PickListService {

	void removeExpiredPickLists();

	@Scheduled(cron = "0 0 1 * * MON") // 01:00 every Monday.
	void updatePickListStatistics();

}
