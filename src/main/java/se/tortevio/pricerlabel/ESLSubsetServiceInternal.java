/*
 * Internal-facing variant of ESLSubsetService; it redeclares getSubset with the same signature and
 * adds no members of its own.
 */
package se.tortevio.pricerlabel;

import java.util.List;

import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Internal representation of {@link ESLSubsetService}.
 */
public interface ESLSubsetServiceInternal extends ESLSubsetService {

	@Override
	public List<ValidESLBarcode> getSubset(final Limit limit, final ESLSubset subset, boolean manualRefresh);
}
