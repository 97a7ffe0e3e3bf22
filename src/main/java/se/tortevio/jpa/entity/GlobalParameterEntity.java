/*
 * Persists one named setting as a pair of strings, with the parameter name as primary key so each
 * name appears at most once.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name="globalparameter")
public class GlobalParameterEntity implements Serializable{

	@Id
	@Column(name="PARAMETER", length=50, nullable=false)
	private String parameter;

	/**
	 * Both columns are non-null and capped at 50 characters.
	 */
	@Column(name="VALUE", length=50, nullable=false)
	private String value;

}
