/*
 * Immutable payload wrapping the config id of a view, which getValue returns unchanged; equality
 * and hashCode depend only on that id.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.serverapi.ec.ConfigId;

@Data
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataShowViewDM extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<ConfigId> {

	private final ConfigId infoViewId;

	@Override
	public ConfigId getValue(){
		return infoViewId;
	}

	@ConstructorProperties({"infoViewId"})
	public PLRequestTypeDataShowViewDM(ConfigId infoViewId) {
		this.infoViewId = infoViewId;
	}
}
