/*
 * Serializable value naming a view by config id, register and view type; Lombok generates the
 * constructor, getters, equals, hashCode and toString.
 */
package se.tortevio.plframetransmission.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ViewType;

@Data
@AllArgsConstructor
@ToString
public class ViewInfo implements Serializable {
	private final ConfigId id;
	private final int register;
	private final ViewType viewType;
}
