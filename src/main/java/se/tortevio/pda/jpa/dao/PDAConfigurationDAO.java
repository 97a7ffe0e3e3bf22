/*
 * Data-access object for pda_configuration rows. getAll hands the base class the name of the
 * entity's named query, which selects every PDAConfiguration.
 */
package se.tortevio.pda.jpa.dao;

import java.util.List;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.pda.jpa.entity.PDAConfiguration;
import se.tortevio.pda.jpa.entity.PDAConfigurationQueries;

public class PDAConfigurationDAO extends PricerDAOBase<PDAConfiguration>{
	
	public PDAConfigurationDAO() {
		super(PDAConfiguration.class);
	}

	@Override
	public List<PDAConfiguration> getAll() {
		return getAll(PDAConfigurationQueries.FIND_PDA_CONFIGURATIONS);		
	}

}
