/*
 * JPA entity that records one timestamped event for a single label in the
 * pricerlabel_timeline_event table, holding the label's barcode as plain text, the event type and
 * an optional free-text value.
 */
package se.tortevio.esl.timeline.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEventType;

@Entity
@Table(name = "pricerlabel_timeline_event")
@Data
@NoArgsConstructor
public class PricerLabelTimelineEventEntity {
	
	private static final Logger log = LogManager.getLogger(PricerLabelTimelineEventEntity.class);
	
	@Id
	@GeneratedValue
	private Long id;
	private String barcode;
	private Date timestamp;
	/**
	 * Stored as the constant's name, so reordering the enum's constants leaves existing rows
	 * readable, but renaming a constant does not.
	 */
	@Enumerated(EnumType.STRING)
	private PricerLabelTimelineEventType eventType;
	private String eventValue;


	/**
	 * Only the barcode string is copied out of the ValidESLBarcode, so a null barcode argument
	 * throws NullPointerException here.
	 */
	public PricerLabelTimelineEventEntity(ValidESLBarcode barcode, PricerLabelTimelineEventType eventType, String eventValue, Date timestamp) {
		this.barcode = barcode.getBarcode();
		this.eventType = eventType;
		this.eventValue = eventValue;
		this.timestamp = timestamp;
	}

	
}
