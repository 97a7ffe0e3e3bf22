/*
 * Marks a command that receives the label's multi-link record, read by barcode.
 */
package se.tortevio.pricerlabel.cmdfactory;

import se.tortevio.pricerlabel.MultiLink;

public interface NeedsMultiLinkInfo {
	
	void setMultiLink(MultiLink multiLink);

}
