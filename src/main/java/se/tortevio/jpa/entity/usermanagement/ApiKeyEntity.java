/*
 * Maps a row of table um_api_key, linking a username to an API key string with a generated numeric
 * id; Lombok supplies accessors, equality and both constructors.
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
 * The listed names match field order, so tools reading ConstructorProperties can bind id, username
 * and apiKey to the all-arguments constructor.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "username", "apiKey"})))
@Data
@NoArgsConstructor
@Entity
@Table(name = "um_api_key")
public class ApiKeyEntity {
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;
    @Column(name = "USERNAME")
    private String username;
    @Column(name = "API_KEY")
    private String apiKey;
}
