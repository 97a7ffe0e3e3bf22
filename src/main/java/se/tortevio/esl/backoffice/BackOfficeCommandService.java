/*
 * Command-level operations used to store, queue and fetch the next back office command, to mark it
 * processed or set its result code, and to find or remove incomplete imports. The processor calls
 * setProcessed with the command once all of its entries are handled.
 */
package se.tortevio.esl.backoffice;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface BackOfficeCommandService {

    public BackOfficeCommand save(BackOfficeCommand command);
    public int count();

    public BackOfficeCommand getNext();
    public void delete(BackOfficeCommand command);
    public void setProcessed(BackOfficeCommand command);
    public BackOfficeCommand get(Long id);

    /**
     * Only findIncompleteImportIds is declared transactional at the interface.
     */
    @Transactional
    public Collection<Long> findIncompleteImportIds();
    public void removeIncompleteImports();

    public void setResultCode(Long backOfficeCommandId, ResultCode resultCode);

    public List<BackOfficeCommand> getCompleted();

    public List<BackOfficeCommand> getIncompleteCommands();

    public void removeCommand(BackOfficeCommand command);

    void startProcessingThreads();

    BackOfficeCommand queueUpdate(BackOfficeCommand command);

    void setProcessed(Long id);
}
