/*
 * Stores a barcode and a subcells string per row of ir_pos_full_sweep_subcells. The barcode is
 * held as raw text for persistence and rebuilt as a ValidESLBarcode on every read. Setters accept
 * either form and return this for chaining.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Data
@Entity
@Table(name="ir_pos_full_sweep_subcells")
public class IrPosFullSweepSubcellsEntity implements Serializable {

	private static final Logger log = LogManager.getLogger(IrPosFullSweepSubcellsEntity.class);

	@Id
	@Column(name="id")
	@GeneratedValue(generator="PricerGenerator")
	private Long id;
	
	@Column(name="PLBARCODE")
	private String rawBarcode;

	@Column(name="SUBCELLS")
	private String subcells;

	/**
	 * Copies only the barcode's text, so no reference to the barcode object is kept.
	 */
	public IrPosFullSweepSubcellsEntity(ValidESLBarcode barcode, String subcells) {
		this.rawBarcode = barcode.getBarcode();
		this.subcells = subcells;
	}

	/**
	 * Builds a new wrapper from the stored text on each call through createFromSafeSource.
	 */
	public ValidESLBarcode getBarcode() {
		return ValidESLBarcode.createFromSafeSource(rawBarcode);
	}

	/**
	 * Stores the text as given, without building a ValidESLBarcode from it.
	 */
	public IrPosFullSweepSubcellsEntity setBarcode(String rawBarcode) {
		this.rawBarcode = rawBarcode;
		return this;
	}

	public IrPosFullSweepSubcellsEntity setBarcode(ValidESLBarcode barcode) {
		this.rawBarcode = barcode.getBarcode();
		return this;
	}
	
	/**
	 * JPA needs this no-argument constructor to instantiate loaded rows.
	 */
	public IrPosFullSweepSubcellsEntity() {}
	
	/**
	 * Lombok generates no accessors for rawBarcode because these private ones already exist.
	 */
	private String getRawBarcode() {
		return rawBarcode;
	}
	
	private void setRawBarcode(String rawBarcode) {
		this.rawBarcode = rawBarcode;
	}
}
