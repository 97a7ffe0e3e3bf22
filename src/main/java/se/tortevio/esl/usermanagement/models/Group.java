/*
 * Plain data holder for a group. Lombok generates accessors, equals, hashCode and both
 * constructors, and Jackson skips JSON properties it cannot map instead of failing.
 */
package se.tortevio.esl.usermanagement.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user group: its permissions apply to every user in it, and the external groups map directory
 * groups onto it.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {

    private Long id;

    private String name;

    private List<Permission> permissions;

    private List<User> users;

    private List<ExternalGroup> externalGroups;
}
