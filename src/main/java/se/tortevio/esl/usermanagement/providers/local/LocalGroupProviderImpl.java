/*
 * Stores and reads groups through GroupRepository inside transactions, converting between Group
 * models and GroupEntity objects. Writes go through convertToGroupEntity, which reloads each
 * member user by id and reduces external groups to their ids. Reads map entities back with
 * convertToModel, passing true everywhere except findLocalGroups, which passes false.
 */
package se.tortevio.esl.usermanagement.providers.local;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.providers.LocalGroupProvider;
import se.tortevio.jpa.entity.usermanagement.GroupEntity;
import se.tortevio.jpa.entity.usermanagement.UserEntity;
import se.tortevio.jpa.repositories.usermanagement.GroupRepository;
import se.tortevio.jpa.repositories.usermanagement.UserRepository;

@Component
public class LocalGroupProviderImpl implements LocalGroupProvider {

    private final GroupRepository groupRepository;
    private final UserRepository userRepository;

    @Autowired
    public LocalGroupProviderImpl(GroupRepository groupRepository, UserRepository userRepository) {
        this.groupRepository = groupRepository;
        this.userRepository = userRepository;
    }

    @Override
    @Transactional
    public Group createGroup(Group group) {
        // Clearing the id makes save insert a new group instead of overwriting one with the same
        // id.
        group.setId(null);
        return groupRepository.save(convertToGroupEntity(group)).convertToModel(true);
    }

    @Override
    @Transactional
    public void deleteGroup(Long id) {
        groupRepository.delete(id);
    }

    @Override
    @Transactional
    public Group updateGroup(Group group) {
        // The entity is rebuilt wholly from the model, so members without an id are left out of
        // what is saved.
        return groupRepository.save(convertToGroupEntity(group)).convertToModel(true);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Group> findAllGroups() {
        return StreamSupport.stream(groupRepository.findAll().spliterator(), false)
                .map(g -> g.convertToModel(true))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public Group findById(Long id) {
        // findOne's result is used directly, so an unknown id ends in a NullPointerException
        // rather than an empty result.
        return groupRepository.findOne(id).convertToModel(true);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Group> findLocalGroups(String externalGroupId) {
        // Null entries from the query are skipped before conversion.
        return groupRepository.findByExternalGroups(externalGroupId).stream()
                .filter(Objects::nonNull)
                .map(g -> g.convertToModel(false))
                .collect(Collectors.toList());
    }

    private GroupEntity convertToGroupEntity(Group group) {
        // Only users that already have an id are kept, each reloaded so the entity refers to
        // stored UserEntity objects; repeated ids collapse into one entry in the set.
        Set<UserEntity> users = group.getUsers().stream()
                .filter(u -> u.getId() != null)
                .map(u -> userRepository.findOne(u.getId()))
                .collect(Collectors.toSet());
        List<String> externalGroups = group.getExternalGroups().stream()
                .map(ExternalGroup::getGroupId).collect(Collectors.toList());
        return new GroupEntity(group.getId(), group.getName(), group.getPermissions(), users, externalGroups);
    }
}
