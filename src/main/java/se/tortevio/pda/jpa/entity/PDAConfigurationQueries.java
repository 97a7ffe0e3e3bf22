/*
 * Names of JPA named queries. Each constant must equal the name attribute of a @NamedQuery on an
 * entity.
 */
package se.tortevio.pda.jpa.entity;

public interface PDAConfigurationQueries {
	public static final String FIND_PDA_CONFIGURATIONS = "PDAConfigurationQueries.FindPdaConfiguration";
	public static final String FIND_PDA_ITEM_CHANGE = "PDAConfigurationQueries.FindPdaItemChange";
	
}
