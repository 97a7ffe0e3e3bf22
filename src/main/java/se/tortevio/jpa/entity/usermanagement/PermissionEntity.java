/*
 * Declares an empty class with no fields, mappings or behaviour.
 */
package se.tortevio.jpa.entity.usermanagement;

public class PermissionEntity {
}
