/*
 * Serves group create, read, update and delete from the local provider alone, and collects
 * external groups from any configured external providers.
 */
package se.tortevio.esl.usermanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.providers.ExternalGroupProvider;
import se.tortevio.esl.usermanagement.providers.LocalGroupProvider;

@Service("GroupService")
public class GroupServiceImpl implements GroupService {

    private static final Logger log = LogManager.getLogger(GroupServiceImpl.class);

    private final LocalGroupProvider localGroupProvider;
    private final List<ExternalGroupProvider> externalGroupProviders;

    /**
     * With two optional constructors, Spring uses the one whose arguments it can satisfy most
     * fully, so this one runs when ExternalGroupProvider beans exist.
     */
    @Autowired(required = false)
    public GroupServiceImpl(LocalGroupProvider localGroupProvider,
            List<ExternalGroupProvider> externalGroupProviders) {
        this.localGroupProvider = localGroupProvider;
        this.externalGroupProviders = externalGroupProviders;
    }

    @Autowired(required = false)
    public GroupServiceImpl(LocalGroupProvider localGroupProvider) {
        this.localGroupProvider = localGroupProvider;
        this.externalGroupProviders = new ArrayList<>();
    }

    @Override
    public List<Group> getAllGroups() {
        return localGroupProvider.findAllGroups();
    }

    @Override
    public Group getGroup(Long id) {
        return localGroupProvider.findById(id);
    }

    @Override
    public Group createGroup(Group group) {
        return localGroupProvider.createGroup(group);
    }

    @Override
    public Group updateGroup(Group group) {
        return localGroupProvider.updateGroup(group);
    }

    @Override
    public void deleteGroup(Long id) {
        localGroupProvider.deleteGroup(id);
    }

    @Override
    public List<ExternalGroup> getAllExternalGroups() {
        // Results are concatenated in provider order, and duplicates across providers are kept.
        return externalGroupProviders.stream().map(ExternalGroupProvider::findAll).flatMap(Collection::stream)
                .collect(Collectors.toList());
    }
}
