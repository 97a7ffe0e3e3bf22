/*
 * Immutable payload for unlinking: a transaction group, a backoffice flag and an optional link
 * order. Lombok supplies the getters, isForBackoffice for the primitive flag, and equality
 * includes the superclass.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.serverapi.LinkTrxGroup;

@Data
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataUnlink extends PLRequestTypeDataNoOp {

	private final LinkTrxGroup linkTrxGroup;
	private final boolean forBackoffice;
	private final Integer linkOrder;

	@ConstructorProperties({"linkTrxGroup", "forBackoffice", "linkOrder"})
	public PLRequestTypeDataUnlink(LinkTrxGroup linkTrxGroup, boolean forBackoffice, Integer linkOrder) {
		this.linkTrxGroup = linkTrxGroup;
		this.forBackoffice = forBackoffice;
		this.linkOrder = linkOrder;
	}
}
