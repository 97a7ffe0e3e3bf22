/*
 * JPA entity for table pda_configuration that holds one string value per KEYNAME primary key. Its
 * FIND_PDA_CONFIGURATIONS named query selects all rows and is the one PDAConfigurationDAO.getAll
 * names. The value is exposed only through a getter.
 */
package se.tortevio.pda.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Entity
@Table(name = "pda_configuration")
@NamedQuery(
		name = PDAConfigurationQueries.FIND_PDA_CONFIGURATIONS,
		query = "SELECT p FROM PDAConfiguration p"
)
public class PDAConfiguration {
	@SuppressWarnings("unused")
	private static final Logger log = LogManager.getLogger(PDAConfiguration.class);

	@Id
	@Column(name = "KEYNAME")
	private String key;

	@Column(name = "VALUE")
	private String value;

	/**
	 * No-argument constructor that JPA needs to create instances when it loads rows.
	 */
	public PDAConfiguration(){}
	
	public PDAConfiguration(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
