/*
 * Maps one um_user row and its many-to-many groups. The mapping is owned by GroupEntity's users
 * collection, so changes to this groups set alone write no rows. Before a user is removed,
 * removeFromGroups takes it out of each group's user set, so the join rows are deleted when the
 * groups flush. convertToModel builds the User model, with or without groups. The
 * ConstructorProperties names the all-args constructor's parameters in field order, so tools that
 * bind constructors by name can use it.
 */
package se.tortevio.jpa.entity.usermanagement;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.PreRemove;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.models.User;

/**
 * A local user. The groups own the membership (um_group_user). Equality and hash use only id, and
 * toString leaves out the groups, since each group lists its users.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "username", "passwordHash", "name", "department", "email",
        "phone", "language", "startPage", "disabled", "groups"})))
@Data
@EqualsAndHashCode(of = "id")
@ToString(exclude = "groups")
@NoArgsConstructor
@Entity
@Table(name = "um_user")
public class UserEntity {
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;
    // Declared unique in the column mapping, so two users with the same username are not expected.
    @Column(name = "USERNAME", unique = true)
    private String username;
    @Column(name = "PASSWORD_HASH")
    private String passwordHash;
    @Column(name = "NAME")
    private String name;
    @Column(name = "DEPARTMENT")
    private String department;
    @Column(name = "EMAIL")
    private String email;
    @Column(name = "PHONE")
    private String phone;
    @Column(name = "LANGUAGE")
    private String language;
    @Column(name = "START_PAGE")
    private String startPage;
    @Column(name = "DISABLED")
    private boolean disabled;
    // Loaded eagerly with a separate select. GroupEntity decides which join table rows exist.
    @ManyToMany(mappedBy = "users", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private Set<GroupEntity> groups;

    // The groups own the membership rows, so a deleted user is first taken out of its groups.
    @PreRemove
    private void removeFromGroups() {
        // Each owning group's user set is changed in memory. The membership rows go away when
        // those groups are flushed, which happens before the user row is deleted in the same
        // flush.
        groups.forEach(group -> group.getUsers().remove(this));
    }

    // With withGroups false, the model's group list is null. Groups are converted without their
    // users, so conversion never loops back here. The password hash is left out of the model.
    public User convertToModel(boolean withGroups) {
        List<Group> groupList = null;
        if (withGroups) {
            // Each group is converted with false. Example: a user in groups A and B gives a model
            // with two groups, neither of which lists its users.
            groupList = groups.stream().map(entity -> entity.convertToModel(false)).collect(Collectors.toList());
        }
        // Arguments follow User's constructor order. The tenth is always null here.
        return new User(getId(), getUsername(), getName(), getDepartment(), getEmail(), getPhone(), getLanguage(), getStartPage(),
                isDisabled(), null, groupList);
    }
}
