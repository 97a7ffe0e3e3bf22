/*
 * Pick list access: paged lookup by status, lookup by creation date or order number, and native
 * MySQL weekly and weekday statistics.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;

@Repository
public interface PickListRepository extends PagingAndSortingRepository<PickList, Long> {

    Iterable<PickList> findByCreatedBefore(Date date);

    /**
     * Pageable comes first here; derived query parameters still bind by order to the status
     * condition.
     */
    Page<PickList> findByStatus(Pageable pageable, PickListStatus status);

    /**
     * Orders divided by the number of distinct year-weeks that contain orders. Weeks with no
     * orders do not count, so 30 orders in 4 active weeks give 7.5, which rounds to 8.
     */
    @Query(value = "select round(count(*) / COUNT(DISTINCT YEARWEEK(p.CREATED))) AS order_average FROM pick_list p", nativeQuery = true)
    Long getAverageRegisteredOrders();

    /**
     * Each row is [weekday, percentage]. MySQL WEEKDAY gives 0 for Monday, and the percentage is
     * that day's share of all pick lists. Weekdays with no orders produce no row.
     */
    @Query(value = "select WEEKDAY(CREATED) AS weekday, (count(YEARWEEK(CREATED)) / (select count(*) from pick_list)) * 100 AS percentage from pick_list group by WEEKDAY(CREATED) order by 1, 2", nativeQuery = true)
    List<Object[]> getOrderDistribution();

    /**
     * Single result; null when no pick list has the number.
     */
    PickList findByOrderNumber(String orderNumber);

}
