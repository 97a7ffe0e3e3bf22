/*
 * Maps a login token in um_user_login_token to the username it belongs to and its creation time.
 * The token string is the primary key and no value is generated, so it is set before persisting.
 * Lombok supplies accessors and constructors.
 */
package se.tortevio.jpa.entity.usermanagement;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"token", "dateCreated", "username"})))
@Data
@NoArgsConstructor
@Entity
@Table(name = "um_user_login_token")
public class UserLoginTokenEntity implements Serializable
{
	@Id
	@Column(name = "TOKEN")
	private String token;
	// TIMESTAMP keeps both date and time of creation, not only the day.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "DATE_CREATED")
	private Date dateCreated;
	@Column(name = "USERNAME")
	private String username;

}
