/*
 * Declares how a pick-list data file is parsed into entries of a back-office command, failing with
 * a PfiException.
 */
package se.tortevio.esl.backoffice.picklist;

import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface PickListDataFileParser {
	void parseFile(String fullFileName, String sourceDescription, String sourceType, BackOfficeCommand command)
			throws PfiException;
}
