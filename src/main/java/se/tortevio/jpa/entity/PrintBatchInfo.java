/*
 * JPA entity for one print batch row: name, timestamp, printing state, model id and user id, with
 * the id taken from the PricerGenerator generator.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import se.tortevio.serverapi.enums.PrintState;

@Entity
@Table(name = "ecprintbatchinfo")
@Getter @Setter @ToString
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties( {"batchID", "batchName", "batchDate", "printingStatus", "modelID", "userID"} )})) @NoArgsConstructor
@EqualsAndHashCode

public class PrintBatchInfo implements Serializable {
	private static final long serialVersionUID = 1L;


	@Id
	@GeneratedValue(generator = "PricerGenerator")
	@Column(name = "BATCHID")
	private int batchID;

	@Column(name = "BATCHNAME")
	@NonNull private String batchName;

	// Stored as a full timestamp, so both date and time of day are kept.
	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(name = "DATE")
	private Date batchDate;

	@Column(name = "PRINTINGSTATUS")
	private PrintState printingStatus;

	@Column(name = "ECMODEL_ID")
	@NonNull private Integer modelID;

	@Column(name = "USERID")
	private String userID;

	// Creates a batch from only the two required values; id, date, status and user stay unset
	// here, and the id is assigned by the generator on persist.
	@ConstructorProperties( {"batchName", "modelID"} )
	public PrintBatchInfo (@NonNull String batchName,
						   @NonNull Integer modelID) {
		this.batchName = batchName;
		this.modelID = modelID;
	}

}
