/*
 * Persists a license key together with the time it was installed, keyed by a generated id.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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
@Table(name="license")
public class LicenseEntity implements Serializable {

	@Id
	@GeneratedValue(generator="PricerGenerator")
	@Column(name="ID")
	private Long id;
	
	@Column(name = "LICENSE_KEY")
	private String licenseKey;
	
	/**
	 * Stored as a full timestamp, so the time of day is kept along with the date.
	 */
	@Column(name = "INSTALLATION_DATE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date installationDate;

	/**
	 * Leaves id null so the generator assigns one on persist, whereas the all-args constructor
	 * also requires an id.
	 */
	public LicenseEntity(String licenseKey, Date installationDate) {
		this.licenseKey = licenseKey;
		this.installationDate = installationDate;
	}
	
}
