/*
 * Contract for recording that an item's shelf talker has changed.
 */
package se.tortevio.merchandising;

import org.springframework.transaction.annotation.Transactional;

public interface ShelfTalkerService {

	@Transactional
	void saveShelfTalkerChangedItem(String itemId);

}
