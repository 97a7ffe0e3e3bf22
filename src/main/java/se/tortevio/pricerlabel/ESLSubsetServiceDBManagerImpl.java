/*
 * Builds SQL text from the select, from and where fragments an ESLSubset supplies and runs it
 * through a QueryExecutor closed by try-with-resources: one query counts a subset, the other lists
 * its barcodes, optionally paged.
 */
package se.tortevio.pricerlabel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.QueryExecutor;

/**
 * <p>Manager for ESL subset queries</p>
 *
 */

@Repository(value = "ESLSubsetServiceDBManager")
public class ESLSubsetServiceDBManagerImpl implements ESLSubsetServiceDBManager {
	private static final Logger logger = LogManager.getLogger(ESLSubsetServiceDBManagerImpl.class);

	@Override
	public int countSubset(final ESLSubset subset, final boolean includeWaitingForUpdate) throws SQLException {
		try (final QueryExecutor q = new QueryExecutor()) {
			final String query = "SELECT " + subset.getSelectNof()
						+ " FROM " + subset.getFrom()
						+ " WHERE " + subset.getWhere(includeWaitingForUpdate, false);
			return q.executeIntQuery(query);
		}
	}

	@Override
	public List<ValidESLBarcode> querySubset(final Limit limit, final ESLSubset subset,
			final boolean includeWaitingForUpdate) throws SQLException {

		final List<ValidESLBarcode> barcodes;
		try (final QueryExecutor q = new QueryExecutor()) {
			String query = "SELECT " + subset.getSelect()
					+ " FROM " + subset.getFrom()
					+ " WHERE " + subset.getWhere(includeWaitingForUpdate, true);
			if (limit != null) {
				// Offset-then-count form: a Limit with first element 20 and 10 elements appends
				// LIMIT 20,10 and presizes the list for 10 entries.
				query += " LIMIT " + limit.getFirstElement() + "," +
						limit.getNumberOfElements();
				barcodes = new ArrayList<>(limit.getNumberOfElements());
			} else {
				barcodes = new ArrayList<>();
			}
			ResultSet rs = q.executeQuery(query);
			while (rs.next()) {
				String barcode = rs.getString(1);
				try {
					barcodes.add(new ValidESLBarcode(barcode));
				} catch (InvalidBarcodeException ibe) {
					logger.error("E44019 : Internal error, invalid barcode found in db: " + barcode);
				}
			}
			return barcodes;
		}
	}
}
