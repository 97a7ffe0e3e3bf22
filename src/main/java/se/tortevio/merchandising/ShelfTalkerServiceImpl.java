/*
 * Records shelf talker changes as one row per item id, which the merchandising list service later
 * reads and deletes. A first change for an item inserts a row stamped with the current time. A
 * repeated change only moves the existing row's timestamp, so a repeat does not add a second row.
 */
package se.tortevio.merchandising;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;
import se.tortevio.jpa.repositories.MerchandisingShelfTalkerChangeRepository;

@Service("ShelfTakerService")
public class ShelfTalkerServiceImpl implements ShelfTalkerService {

	@Autowired
	private MerchandisingShelfTalkerChangeRepository merchandisingShelfTalkerChangeRepository;

	@Override
	@Transactional
	public void saveShelfTalkerChangedItem(String itemId) {
		// Check if the item exists in the database
		MerchandisingShelfTalkerChange merchandisingShelfTalkerChange = merchandisingShelfTalkerChangeRepository.findByItemId(itemId);
		// A null result means the item has no pending change yet.
		if (merchandisingShelfTalkerChange == null) {
			// New change
			merchandisingShelfTalkerChange = new MerchandisingShelfTalkerChange(null, itemId, new Date());
			merchandisingShelfTalkerChangeRepository.save(merchandisingShelfTalkerChange);
		} else {
			// Already exists; just update the timestamp
			merchandisingShelfTalkerChange.setChanged(new Date());
			merchandisingShelfTalkerChangeRepository.save(merchandisingShelfTalkerChange);
		}
	}
}
