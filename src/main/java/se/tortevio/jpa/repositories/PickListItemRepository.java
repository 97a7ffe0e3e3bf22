/*
 * Native MySQL statistics over pick_list_item: the average item count per pick list, and the
 * average time between picks.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;

@Repository
public interface PickListItemRepository extends CrudRepository<PickListItem, Long> {

    /**
     * Total rows divided by distinct lists, rounded. For example, 10 items over 4 lists gives 2.5,
     * which rounds to 3.
     */
    @Query(value="SELECT ROUND(COUNT(*) / COUNT(DISTINCT PICK_LIST_ID)) as items_average FROM pick_list_item", nativeQuery = true)
    Long getAverageItemsPerOrder();


    /**
     * Per list: seconds from first to last pick divided by the number of gaps. Picks at 0, 30 and
     * 90 s give 90/2 = 45. A list with one distinct pick time divides by zero, which MySQL turns
     * into NULL, and then SUM and COUNT leave that list out.
     */
    @Query(value="SELECT ROUND(SUM(AVG_PICK_TIME_PER_LIST) / COUNT(AVG_PICK_TIME_PER_LIST)) FROM" +
            " (SELECT TIMESTAMPDIFF(SECOND, MIN(pick_time), MAX(pick_time) ) / (COUNT(DISTINCT(pick_time)) -1) AS AVG_PICK_TIME_PER_LIST FROM pick_list_item GROUP BY PICK_LIST_ID) AS average_pick_times",
            nativeQuery = true)
    Long getAveragePickingTimePerItem();

}
