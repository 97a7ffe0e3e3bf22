/*
 * Entry operations that Spring Data cannot derive. The hand-written implementation class provides
 * them, and the entry repository gains them by extending this interface.
 */
package se.tortevio.jpa.repositories;

import java.util.Collection;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

public interface BackOfficeCommandEntryRepositoryCustom {
    public void setProcessed(BackOfficeCommandEntry backOfficeCommandEntry);
    public Collection<String> getDuplicatedSics(BackOfficeCommand cmd);
}
