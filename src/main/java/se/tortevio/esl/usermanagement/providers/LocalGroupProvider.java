/*
 * Contract for storing and querying locally kept groups, including finding local groups linked to
 * a directory group DN.
 */
package se.tortevio.esl.usermanagement.providers;

import java.util.List;

import se.tortevio.esl.usermanagement.models.Group;

public interface LocalGroupProvider {

    List<Group> findAllGroups();

    Group findById(Long id);

    List<Group> findLocalGroups(String groupDn);

    Group createGroup(Group group);

    void deleteGroup(Long id);

    Group updateGroup(Group group);


}
