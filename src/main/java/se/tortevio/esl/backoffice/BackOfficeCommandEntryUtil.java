/*
 * Checks whether an item update carries the SIC_NUMBER or VALID_FROM property.
 */
package se.tortevio.esl.backoffice;

import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

public interface BackOfficeCommandEntryUtil {
    public boolean isSicUpdate(BackOfficeItemUpdate entry);
    public boolean isTimedUpdate(BackOfficeItemUpdate entry);
}
