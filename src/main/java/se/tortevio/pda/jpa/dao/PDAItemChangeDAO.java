/*
 * Data-access object for pda_item_change rows. getAll hands the base class the name of the
 * entity's named query, which selects every PDAItemChange.
 */
package se.tortevio.pda.jpa.dao;

import java.util.List;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.pda.jpa.entity.PDAConfigurationQueries;
import se.tortevio.pda.jpa.entity.PDAItemChange;

public class PDAItemChangeDAO extends PricerDAOBase<PDAItemChange>{
	
	public PDAItemChangeDAO() {
		super(PDAItemChange.class);
	}

	@Override
	public List<PDAItemChange> getAll() {
		return getAll(PDAConfigurationQueries.FIND_PDA_ITEM_CHANGE);		
	}

}
