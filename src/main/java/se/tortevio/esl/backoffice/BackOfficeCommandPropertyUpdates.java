/*
 * Gives access to an entry's property updates for lookup by property id.
 */
package se.tortevio.esl.backoffice;

import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

public interface BackOfficeCommandPropertyUpdates {
    public Iterable<BackOfficePropertyUpdate> getPropertyUpdates();
}
