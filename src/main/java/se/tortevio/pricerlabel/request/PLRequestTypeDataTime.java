/*
 * Immutable payload holding a Long time value, which getValue returns as stored, so it is null if
 * the constructor got null.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PLRequestTypeDataTime extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<Long>{

	private final Long time;

	@Override
	public Long getValue(){
		return time;
	}

	@ConstructorProperties({"time"})
	public PLRequestTypeDataTime(Long time) {
		this.time = time;
	}
}
