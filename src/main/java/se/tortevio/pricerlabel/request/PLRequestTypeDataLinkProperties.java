/*
 * Immutable payload pairing a list of link properties with the item id they apply to. Bean tools
 * can bind constructor arguments by the names listed in ConstructorProperties, and equality
 * includes the superclass.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;

@Data
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataLinkProperties extends PLRequestTypeDataNoOp{

	private final List<PropertyValue> linkProperties;
	private final ValidItemId validItemId;

	@ConstructorProperties({"linkProperties", "validItemId"})
	public PLRequestTypeDataLinkProperties(List<PropertyValue> linkProperties, ValidItemId validItemId) {
		this.linkProperties = linkProperties;
		this.validItemId = validItemId;
	}
}
