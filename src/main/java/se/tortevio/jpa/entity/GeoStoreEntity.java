/*
 * Maps one row of geo_store: a generated id, a creation timestamp, and two large text columns
 * holding map and routing content. Lombok supplies accessors, equality and both constructors.
 */
package se.tortevio.jpa.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name="geo_store")
public class GeoStoreEntity {

	/**
	 * Values come from the JPA generator registered as PricerGenerator.
	 */
	@Id
	@Column(name="ID")
	@GeneratedValue(generator="PricerGenerator")    
	private Long id;

	@Column(name="MAP")
	@Lob
	private String map;

	@Column(name="CREATED")
	@Temporal(TemporalType.TIMESTAMP)
	private Date created;

	@Column(name="ROUTING")
	@Lob
	private String routing;


}
