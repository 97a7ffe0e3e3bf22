/*
 * Maps one row of eclink, tying an item id to a LINPLIDREF value with an order, model id and
 * visibility flag. Extra name/value properties are stored in eclink_properties, one row per entry,
 * joined on ECLINK_ID.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name="eclink")
public class LinkEntity implements Serializable {

	@Id
	@GeneratedValue(generator="PricerGenerator")
	@Column(name="ID")
	private Long id;
	
	@Column(name="LINITEMIDREF")
	private String itemId;
	
	@Column(name="LINK_ORDER")
	private int linkOrder;

	@Column(name="LINPLIDREF")
	private long plId;

	@Column(name="ECMODEL_ID")
	private int modelId;

	@Column(name="VISIBLE")
	private boolean visible;
	
	/**
	 * Fetched eagerly, so the map is filled whenever a link is read; PROPERTY_NAME is the key, so
	 * each name holds one value per link.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@MapKeyColumn(name="PROPERTY_NAME")
	@Column(name="VALUE")
	@CollectionTable(name="eclink_properties", joinColumns=@JoinColumn(name="ECLINK_ID"))
	private Map<String, String> linkProperties;

}
