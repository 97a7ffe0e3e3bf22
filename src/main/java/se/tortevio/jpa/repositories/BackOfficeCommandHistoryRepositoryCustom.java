/*
 * Custom query contract for command history, implemented by hand and merged into its Spring Data
 * repository.
 */
package se.tortevio.jpa.repositories;

import java.util.AbstractMap.SimpleEntry;
import java.util.Date;
import java.util.List;

public interface BackOfficeCommandHistoryRepositoryCustom {
    public List<SimpleEntry<Date,Long>> getBackOfficeItemCommandStatistics();
}
