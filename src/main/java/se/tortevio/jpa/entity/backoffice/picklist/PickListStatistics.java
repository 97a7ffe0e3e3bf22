/*
 * An immutable value holding the computed pick list averages, built only through
 * createPickListStatistics, since the all-args constructor is private. All fields are final, so
 * @Data gives getters, equals, hashCode and toString but no setters. hasStatisticValues lets
 * callers tell an empty result from a real one.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Averages over all stored pick lists. Each average is null when there was nothing to average,
 * and the distribution maps a weekday (Monday 0) to its share of all lists in percent.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PickListStatistics {

    private final Long averageRegisteredOrders;
    private final Long averageItemsPerOrder;
    private final Long averagePickingTimePerItem;
    private final Map<Integer, Long> orderDistribution;

    public static PickListStatistics createPickListStatistics(Long averageRegisteredOrders, Long averageItemsPerOrder,
            Long averagePickingTimePerItem, Map<Integer, Long> orderDistribution) {
        return new PickListStatistics(averageRegisteredOrders, averageItemsPerOrder, averagePickingTimePerItem, orderDistribution);
    }

    /**
     * False when no average and no weekday share could be computed, as with empty tables.
     */
    public boolean hasStatisticValues() {
        // Example: three null averages and an empty or null map give false. A map holding only
        // {0=100} gives true.
        return averageRegisteredOrders != null || averageItemsPerOrder != null || averagePickingTimePerItem != null
                || (orderDistribution != null && !orderDistribution.isEmpty());
    }
}
