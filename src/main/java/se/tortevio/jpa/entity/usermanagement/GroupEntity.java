/*
 * Maps a group stored in um_group with its roles, member users and external group names, and turns
 * it into the Group model. Roles and external names live in their own collection tables keyed by
 * GROUP_ID, and members sit in the um_group_user join table. convertToModel reads the loaded
 * collections, so it must run while they can still be fetched.
 */
package se.tortevio.jpa.entity.usermanagement;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.models.Permission;
import se.tortevio.esl.usermanagement.models.User;

/**
 * The entity name NewGroup, not the class name, is what JPQL queries must use.
 */
@Entity(name = "NewGroup")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "roles", "users", "externalGroups"})))
@Data
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@Table(name = "um_group")
public class GroupEntity {
    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "NAME")
    private String name;
    // Roles are stored by enum constant name and loaded together with the group.
    @Enumerated(EnumType.STRING)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "um_group_roles", joinColumns = @JoinColumn(name = "GROUP_ID"))
    @Column(name = "ROLE")
    private List<Permission> roles;
    // Members load eagerly through a separate select, and persisting a group also persists new
    // users it references.
    @ManyToMany(fetch = FetchType.EAGER, cascade = CascadeType.PERSIST)
    @Fetch(FetchMode.SELECT)
    @JoinTable(
            name = "um_group_user",
            joinColumns = @JoinColumn(name = "GROUP_ID"),
            inverseJoinColumns = @JoinColumn(name = "USER_ID")
    )
    private Set<UserEntity> users;
    // Loaded lazily, so convertToModel touching it outside an open persistence context fails in
    // Hibernate.
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name = "um_external_groups", joinColumns = @JoinColumn(name = "GROUP_ID"))
    @Column(name = "EXTERNAL_GROUP_NAME")
    private List<String> externalGroups;

    // With withUsers false the model gets a null user list rather than an empty one.
    public Group convertToModel(boolean withUsers) {
        List<User> userList = null;
        if (withUsers) {
            // Each member is converted with false, passed as its own flag.
            userList = users.stream().map(entity -> entity.convertToModel(false)).collect(Collectors.toList());
        }
        // Every stored name becomes an ExternalGroup whose second argument is null.
        List<ExternalGroup> externalGroupList = this.externalGroups.stream().map(s -> new ExternalGroup(s, null))
                .collect(Collectors.toList());
        return new Group(getId(), getName(), getRoles(), userList, externalGroupList);
    }

}
