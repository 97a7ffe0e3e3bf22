/*
 * Maps one row of ecprintoverlayrequest: a print request for one item reference within a batch,
 * with model id, print state, copy count and timestamps. Lombok adds accessors, equals/hashCode
 * and no-arg and all-field constructors beside the hand-written three-field one.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import se.tortevio.serverapi.enums.PrintState;

@Entity
@Table(name = "ecprintoverlayrequest")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PrintOverlayRequest implements Serializable{
    private static final long serialVersionUID = 1L;
    public static final int UNKNOWN_MODEL_ID = 0;
	@Id
	@GeneratedValue(generator = "PricerGenerator")
	@Column(name = "REQUESTID")
	private int requestID;

	@ManyToOne
	@JoinColumn(name = "BATCHID")
	@NonNull
	private PrintBatchInfo batchID;

	@Column(name = "ITEMIDREF")
	@NonNull
	private String itemID;

	@Column(name = "PRINTSTATE")
	private PrintState printState;
	
	@Column(name = "ECMODEL_ID")
	@NonNull
	private Integer modelID;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LASTPRINTEDTIME")
	private Date lastPrintedTime;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATEDTIME")
	private Date createdTime;
	
	@Column(name = "NOOFCOPIES")
	private Integer NoOfCopies;
	
	/**
	 * Checks run in parameter order, so with several nulls the exception names the first, e.g.
	 * batchID, and the other fields keep their defaults.
	 */
	@ConstructorProperties({"batchID", "itemID", "modelID"})
	public PrintOverlayRequest(@NonNull PrintBatchInfo batchID, @NonNull String itemID, @NonNull Integer modelID) {
		if (batchID == null) {
			throw new NullPointerException("batchID");
		} else if (itemID == null) {
			throw new NullPointerException("itemID");
		} else if (modelID == null) {
			throw new NullPointerException("modelID");
		} else {
			this.batchID = batchID;
			this.itemID = itemID;
			this.modelID = modelID;
		}
	}
}
