/*
 * Lombok @Data holder pairing a label barcode with its hardware revision and first-linked time.
 */
package se.tortevio.pricerlabel;

import java.util.Date;

import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Data
public class PricerLabelPersistentProperties {
	private ValidESLBarcode barcode;
	private Byte hardwareRevision;
	private Date firstLinked;
}
