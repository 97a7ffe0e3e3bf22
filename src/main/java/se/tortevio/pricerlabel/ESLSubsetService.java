package se.tortevio.pricerlabel;

import java.util.List;

import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Read access to ESL barcodes grouped by subset. Database errors surface as the unchecked
 * PricerRuntimeException, so callers handle no SQLException; a null limit on getSubset means no
 * paging.
 */
public interface ESLSubsetService {

	/**
	 * Return the number of ESLs of the specified subset.
	 *
	 * @param subset which subset to make the count of
	 * @return the number of ESLs in the system.
	 * @throws PricerRuntimeException in case of database problem (for example
	 *               disconnects)
	 */
	public int getNof(ESLSubset subset);

	/**
	 * Fetches a set of ESL barcodes of specified subset from the database. See
	 * {@link #getNof(ESLSubset)} for more information about the subsets.
	 *
	 * @param limit
	 *            - the limit of how many ESLs to get and from which position
	 * <br>.null indicates that all ESLs in subset should be fetched.
	 * @param subset
	 *            - the type of ESLs to fetch
	 * @param manualRefresh whether ESLs waiting for update are included
	 * @return a list containing ESL labels.
	 * @throws PricerRuntimeException
	 *             - in case of database problem (for example disconnects)
	 * @throws IllegalArgumentException
	 *             - if subset is <code>null</code>
	 */
	public List<ValidESLBarcode> getSubset(Limit limit, ESLSubset subset, boolean manualRefresh);
}
