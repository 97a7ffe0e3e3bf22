package se.tortevio.esl.backoffice;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Pojo for the command result
 */
@AllArgsConstructor
@Data
public class CommandResult {

    /**
     * Lombok constructor order follows the fields: ESLs first, then items.
     */
    private Integer eslsUpdated;
    private Integer itemsUpdated;

}
