/*
 * Turns each row of a query result into a RemoteItem. The PLBARCODE_COUNT column becomes the
 * linked ESL count, and every other column is copied as a string into the item's property map,
 * keyed by column name. Column names are read once from the metadata before the rows are iterated.
 */
package se.tortevio.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.dbaccess.QueryExecutor;

/**
 * Class used to populate a RemoteItem
 *
 */
class RemoteItemListPopulator implements QueryExecutor.ListPopulator<RemoteItem> {
	private static final Logger log = LogManager.getLogger(RemoteItemListPopulator.class);

	public RemoteItemListPopulator() {
	}

	/**
	 * Populate from ResultSet into list
	 *
	 * @param rs			ResultSet to use for population
	 * @param selectionNames	not used
	 * @return The populated list
	 */
	@Override
	public List<RemoteItem> populate(ResultSet rs, String... selectionNames) {
		// On SQLException the error is logged and the rows converted so far are returned, so
		// callers get a partial or empty list rather than an exception.
		List<RemoteItem> result = new ArrayList<>();
		try {
			List<String> columnNames = getColumnNames(rs);
			while (rs.next()) {
				RemoteItem remoteItem = new RemoteItem();
				Map<String, String> props = new HashMap<>();
				for (String columnName : columnNames) {
					// Only this exact column name is read as an int; other columns, numeric ones
					// included, are stored via getString.
					if (columnName.equals("PLBARCODE_COUNT")) {
						remoteItem.setLinkedEsls(rs.getInt(columnName));
					}
					else
						props.put(columnName, rs.getString(columnName));
				}

				remoteItem.setItemProperties(props);
				result.add(remoteItem);
			}

		} catch (SQLException e) {
			log.error("E80107 : Failed to populate Item : " + e.getMessage(), e);
		}

		return result;
	}

	private List<String> getColumnNames(ResultSet rs) throws SQLException {
		int numberOfColumns = rs.getMetaData().getColumnCount();
		List<String> ret = new ArrayList<>(numberOfColumns);
		for (int i = 1; i <= numberOfColumns; i++) {
			// still count the pl barcode
			ret.add(rs.getMetaData().getColumnName(i));
		}

		return ret;
	}
}
