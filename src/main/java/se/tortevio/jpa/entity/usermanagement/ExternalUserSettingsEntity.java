/*
 * Maps a row of table um_external_user_settings, holding a username with a language and a start
 * page under a generated id; Lombok generates accessors, equality and both constructors, so the
 * class carries no logic.
 */
package se.tortevio.jpa.entity.usermanagement;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names follow field declaration order so ConstructorProperties-aware tools can pass id, username,
 * language and startPage positionally.
 */
@AllArgsConstructor(onConstructor =
@__(@ConstructorProperties({"id", "username", "language", "startPage"}))
)
@Data
@NoArgsConstructor
@Entity
@Table(name = "um_external_user_settings")
public class ExternalUserSettingsEntity {
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;
    @Column(name = "USERNAME")
    private String username;
    @Column(name = "LANGUAGE")
    private String language;
    @Column(name = "START_PAGE")
    private String startPage;
}
