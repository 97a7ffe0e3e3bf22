/*
 * Marks a command that receives the label's stored ESL properties before running.
 */
package se.tortevio.pricerlabel.cmdfactory;

import se.tortevio.eslconfig.ESLProperties;

public interface NeedsESLPropertiesInfo {

	void setESLProperties(ESLProperties eslProperties);
	
}
