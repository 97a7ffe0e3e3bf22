/*
 * Declares the pick-list operations for callers: paged listing with an optional status filter,
 * lookup by id or by order number, removal, status changes, saving and statistics. It also covers
 * per-item picking, where an item can have a picked id appended, have all its picks cleared, or be
 * marked as skipped.
 */
package se.tortevio.esl.backoffice.picklist;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatistics;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;

public interface PickListService {

	Page<PickList> getPickLists(Pageable pageable, PickListStatus status);

	PickList getPickList(Long pickListId);

	PickList getPickList(String orderNumber);

	void removePickList(Long pickListId);

	PickListStatistics getPickListStatistics();

	@Transactional
	void changePickListStatus(Long pickListId, PickListStatus pickListStatus);

	PickList savePickList(PickList pickList);

	void pickItem(Long pickListItemId, String itemId);

	void unpickAllItems(Long pickListItemId);

	void skipRemainingItems(Long pickListItemId);
}
