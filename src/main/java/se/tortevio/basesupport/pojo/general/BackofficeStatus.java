/*
 * JSON-only holder, not Serializable, filled through its all-arguments constructor. history uses a
 * raw Collection, so the code fixes no element type for its values.
 */
package se.tortevio.basesupport.pojo.general;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Back office status as serialised to JSON: the current values per subsystem, the recent
 * statistics, one page of command history and the number of history pages.
 */
@Data
@AllArgsConstructor
public class BackofficeStatus {

    private Map<String, Map<String, Object>> status;
    private Map<String, Collection> history;
    private List<BackOfficeCommandStatus> commandStatusList;
    private int historyTotalPages;
}
