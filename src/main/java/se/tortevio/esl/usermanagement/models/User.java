/*
 * Base account model whose permissions come only from its groups; it counts as local unless a
 * subclass such as LdapUser overrides isLocalUser.
 */
package se.tortevio.esl.usermanagement.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor takes the fields in declaration order, and LdapUser's super call
 * depends on that order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private Long id;

    private String username;

    private String name;

    private String department;

    private String email;

    private String phone;

    private String language;

    private String startPage;

    private boolean disabled;

    private String passwordHash;

    private List<Group> groups;

    /**
     * Merges every group's permissions into one set and tests membership, so groups holding
     * {PAGE_BACKUP} and {PAGE_SEARCH} grant PAGE_SEARCH; null groups give false.
     */
    @JsonIgnore
    public boolean hasPermission(Permission permission) {
        final Set<Permission> permissions = new HashSet<>();

        if (this.groups != null) {
            this.groups.forEach(group -> permissions.addAll(group.getPermissions()));
        }

        return permissions.contains(permission);
    }

    public boolean isLocalUser(){
        return true;
    }
}
