/*
 * Immutable request payload carrying what a link operation needs: item id, model config id,
 * transaction group, an optional moving flag, link parameters and ESL properties. All values are
 * set once through the constructor, and Lombok supplies the getters, equals, hashCode and
 * toString, with equality also taking in the superclass.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;

@Data
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataLink extends PLRequestTypeDataNoOp {

	private final ValidItemId ItemId;
	private final ConfigId modelId;
	private final LinkTrxGroup linkTrxGroup;
	private final Boolean allowMovingPL;
	private final LinkParameters linkParameters;
	private final List<PropertyValue> eslProperties;

	/**
	 * Replaces the Lombok getter, so a flag that was never given reads as Optional.empty() instead
	 * of null.
	 */
	public Optional<Boolean> getAllowMovingPL(){
		return Optional.ofNullable(allowMovingPL);
	}

	/**
	 * Returns null when no transaction group was passed to the constructor.
	 */
	public String getLinkTrxGroupName(){
		return linkTrxGroup != null ? linkTrxGroup.getTrxGroup() : null;
	}

	@ConstructorProperties({"ItemId", "modelId", "linkTrxGroup", "allowMovingPL", "linkParameters", "eslProperties"})
	public PLRequestTypeDataLink(ValidItemId itemId, ConfigId modelId, LinkTrxGroup linkTrxGroup, Boolean allowMovingPL, LinkParameters linkParameters, List<PropertyValue> eslProperties) {
		this.ItemId = itemId;
		this.modelId = modelId;
		this.linkTrxGroup = linkTrxGroup;
		this.allowMovingPL = allowMovingPL;
		this.linkParameters = linkParameters;
		this.eslProperties = eslProperties;
	}
}
