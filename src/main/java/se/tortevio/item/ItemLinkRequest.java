/*
 * Holds one item-to-label link request as final fields; Lombok @Data generates getters and a
 * constructor taking every field in declaration order.
 */
package se.tortevio.item;

import java.util.List;

import lombok.Data;

import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.serverapi.LinkTrxGroup;

@Data
public class ItemLinkRequest {
	private final ValidItemId validItemId;
	private final String barcode;
	private final LinkTrxGroup linkTrxGroup;
	private final String model;
	private final Integer linkOrder;
	private final List<PropertyValue> eslProperties;
	private final boolean visible;
}
