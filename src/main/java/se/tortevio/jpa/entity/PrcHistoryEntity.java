/*
 * Records one history entry as a row of prc_history, with its identifying strings and execution
 * time. It converts that row into the PrcHistory model object through convertToModel. Getters,
 * equality and toString come from Lombok. The hand-written setters each return the entity, so a
 * new row can be filled in one chained expression before it is persisted.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.prc.PrcHistory;

@Entity
@Table(name = "prc_history")
@NoArgsConstructor
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class PrcHistoryEntity implements Serializable {
	private static final Logger log = LogManager.getLogger(PrcHistoryEntity.class);
	
	/**
	 * The persistence provider chooses the generation strategy. Because equals and hashCode
	 * include id, an entity's hash changes once an id is assigned.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name="ID", nullable = false)
	private int id;
	
	@Column(name="HISTORY_ID", nullable=false)
	private String historyID;
	
	@Column(name="AUTHOR")
	private String author;
	
	/**
	 * Kept as free text, unlike executionDate, which is mapped as a Date.
	 */
	@Column(name="CREATION_DATE")
	private String creationDate;
	
	@Column(name="CUSTOMER")
	private String customer;
	
	@Column(name="REVISION")
	private String revision;
	
	@Column(name="VERSION")
	private String version;
	
	@Column(name="BUILD_NUMBER")
	private String buildNumber;

	@Column(name="SUPPORTED_PRODUCTS")
	private String supportedProducts;

	@Column(name="EXECUTION_DATE")
	private Date executionDate;

	/**
	 * Passes all ten fields by position, so their order must match the PrcHistory constructor's
	 * parameter order.
	 */
	public PrcHistory convertToModel(){
		return new PrcHistory(id, historyID, author, creationDate, customer, revision, version, buildNumber, supportedProducts, executionDate);
	}
	
	/**
	 * Lombok generates no setters for this class. These setters return this, so calls chain, as in
	 * new PrcHistoryEntity().setHistoryID(h).setAuthor(a).
	 */
	public PrcHistoryEntity setId(int id){
		this.id = id;
		return this;
	}

	public PrcHistoryEntity setHistoryID(String historyID){
		this.historyID = historyID;
		return this;
	}

	public PrcHistoryEntity setAuthor(String author){
		this.author = author;
		return this;
	}

	public PrcHistoryEntity setCreationDate(String creationDate){
		this.creationDate = creationDate;
		return this;
	}

	public PrcHistoryEntity setCustomer(String customer){
		this.customer = customer;
		return this;
	}

	public PrcHistoryEntity setRevision(String revision){
		this.revision = revision;
		return this;
	}

	public PrcHistoryEntity setVersion(String version){
		this.version = version;
		return this;
	}

	public PrcHistoryEntity setBuildNumber(String buildNumber){
		this.buildNumber = buildNumber;
		return this;
	}

	public PrcHistoryEntity setSupportedProducts(String supportedProducts){
		this.supportedProducts = supportedProducts;
		return this;
	}
	
	public PrcHistoryEntity setExecutionDate(Date executionDate){
		this.executionDate = executionDate;
		return this;
	}
}
