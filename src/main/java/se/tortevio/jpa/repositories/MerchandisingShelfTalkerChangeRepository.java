/*
 * Paged repository for merchandising shelf talker changes, with a single lookup by item id.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;

@Repository
public interface MerchandisingShelfTalkerChangeRepository extends
        PagingAndSortingRepository<MerchandisingShelfTalkerChange, Long> {

    /**
     * Null when no change exists for the item; duplicates make the call fail.
     */
    MerchandisingShelfTalkerChange findByItemId(String itemId);
}
