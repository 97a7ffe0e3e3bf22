package se.tortevio.esl.usermanagement;

import java.util.List;

import se.tortevio.esl.usermanagement.models.Permission;

/**
 * Read-only source of the permissions that users can hold.
 */
public interface PermissionService {
    /**
     * @return A list of all valid permissions by which users (or different groups of them) in the system can be grouped
     * by.
     */
    List<Permission> getAllPermissions();
}
