/*
 * Service contract for building merchandising task lists and for reading the pending shelf talker
 * changes they can be built from.
 */
package se.tortevio.merchandising;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingNewListInformation;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;
import se.tortevio.jpa.entity.backoffice.merchandising.NoItemsHasChangedException;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;

public interface MerchandisingListService {

	/**
	 * The implementation throws NoItemsHasChangedException when the list is built from detected
	 * changes and none are stored.
	 */
	@Transactional
	TaskToLightList createMerchandisingList(MerchandisingNewListInformation listInfo) throws NoItemsHasChangedException;

	@Transactional
	List<MerchandisingShelfTalkerChange> getMerchandisingShelfTalkerChanges();

}
