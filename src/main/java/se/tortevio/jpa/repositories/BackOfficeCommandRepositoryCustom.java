/*
 * Custom delete contract that the command repository gains by extending it.
 */
package se.tortevio.jpa.repositories;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface BackOfficeCommandRepositoryCustom {

    void deleteCascade(BackOfficeCommand backOfficeCommand);

}
