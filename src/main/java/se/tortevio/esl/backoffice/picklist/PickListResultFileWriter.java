/*
 * Declares writing a result file for a back-office command under a file-name root.
 */
package se.tortevio.esl.backoffice.picklist;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface PickListResultFileWriter {

     void writeResultFile(String fileNameRoot, BackOfficeCommand command);

}
