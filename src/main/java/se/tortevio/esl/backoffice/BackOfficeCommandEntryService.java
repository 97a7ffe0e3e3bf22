/*
 * Entry-level operations for a back office command: paged reads of entries or just their ids,
 * lookup by id, saving, marking processed and two duplicate preprocessing steps that run on a
 * whole command.
 */
package se.tortevio.esl.backoffice;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

public interface BackOfficeCommandEntryService {

    public Page<BackOfficeCommandEntry> getByBackOfficeCommand(BackOfficeCommand command, Pageable page);
    public void setProcessed(BackOfficeCommandEntry command);
    public void save(List<BackOfficeCommandEntry> entries);
    public void save(BackOfficeCommandEntry entry);
    /**
     * The command processor calls both preprocess methods before it counts or reads any entries.
     */
    public void preprocessDuplicatedSics(BackOfficeCommand command);
    public void preprocessDuplicatedItems(BackOfficeCommand command);
    public void setProcessed(BackOfficeCommand command);
    public Page<Long> getBackOfficeCommandEntryIds(BackOfficeCommand command, Pageable page);
    public BackOfficeCommandEntry find(long id);
}
