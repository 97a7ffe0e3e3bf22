package se.tortevio.esl.usermanagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.esl.usermanagement.models.Permission;

@Service("PermissionService")
public class PermissionServiceImpl implements PermissionService {

    private static final Logger log = LogManager.getLogger(PermissionServiceImpl.class);

    /**
     * Return all permissions as defined in the {@link Permission} enum
     *
     * @return a list of all avaliable permissions.
     */
    @Override
    public List<Permission> getAllPermissions() {
        // Each call returns a fresh mutable list. Callers may sort or filter it without affecting
        // the enum's values or each other's results.
        return new ArrayList<>(Arrays.asList(Permission.values()));
    }
}
