/*
 * Marks a command that receives the ESL model resolved from its config id.
 */
package se.tortevio.pricerlabel.cmdfactory;

import se.tortevio.eslconfig.configpojo.ESLModel;

public interface NeedsModelInfo {
	
	void setModel(ESLModel model);

}
