/*
 * Extends the merchandising service with deletion of processed shelf talker changes, which the
 * implementation uses after building a list.
 */
package se.tortevio.merchandising;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;

public interface MerchandisingListServiceInternal extends MerchandisingListService {
	@Transactional
	void removeMerchandisingShelfTalkerChanges(List<MerchandisingShelfTalkerChange> processedChanges);
}
