package se.tortevio.pricerlabel;

import java.sql.SQLException;
import java.util.List;

import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Abstraction of database operations supporting the {@link ESLSubsetService}.
 */
public interface ESLSubsetServiceDBManager {

    /**
     * Return the number of ESLs of the specified subset.
     *
     * @param subset which subset to make the count of
     * @param includeWaitingForUpdate flag to include enabled ESLs in
     *     the count, i.e., those with state
     *     {@link se.tortevio.basesupport.pojo.globalenum.ESLState#WAITING_FOR_UPDATE}
     * @return the number of ESLs in the system.
     */
    int countSubset(ESLSubset subset, boolean includeWaitingForUpdate) throws SQLException;

    /**
     * Fetches a set of ESL barcodes of specified subset from the database. See
     * {@link #countSubset(ESLSubset, boolean)} for more information about the subsets.
     *
     * @param limit the limit of how many ESLs to get and from which position
     * <br>.null indicates that all ESLs in subset should be fetched.
     * @param subset the type of ESLs to fetch
     * @param includeWaitingForUpdate flag to include enabled ESLs in
     *     the result, i.e., those with state
     *     {@link se.tortevio.basesupport.pojo.globalenum.ESLState#WAITING_FOR_UPDATE}
     * @return a list containing ESL labels.
     */
    List<ValidESLBarcode> querySubset(Limit limit, ESLSubset subset,
                                      boolean includeWaitingForUpdate) throws SQLException;
}
