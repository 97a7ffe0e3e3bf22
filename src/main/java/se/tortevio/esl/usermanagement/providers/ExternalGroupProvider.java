/*
 * Contract for listing groups defined in an external directory.
 */
package se.tortevio.esl.usermanagement.providers;

import java.util.List;

import se.tortevio.esl.usermanagement.models.ExternalGroup;

public interface ExternalGroupProvider {

    List<ExternalGroup> findAll();

}
