/*
 * Builds one RemoteSearchInfo per result row. PLBARCODE and PLSTATE fill the barcode and state
 * fields, and all columns except PLBARCODE go into the item property map. Each name passed in
 * selectionNames is also read from the row and stored as an extra value. The column list is taken
 * once from the metadata before the row loop.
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

import se.tortevio.Remote.RemoteSearchInfo;
import se.tortevio.dbaccess.QueryExecutor;

/**
 * Populator used to create a RemoteSearchInfo
 *
 */
@SuppressWarnings("WeakerAccess")
class RemoteSearchInfoListPopulator implements QueryExecutor.ListPopulator<RemoteSearchInfo> {
	private static final Logger log = LogManager.getLogger(RemoteSearchInfoListPopulator.class);

	public RemoteSearchInfoListPopulator() {
	}

	@Override
	public List<RemoteSearchInfo> populate(ResultSet rs, String... selectionNames) {
		// If an SQLException occurs it is logged, and the rows finished before the error are
		// returned.
		List<RemoteSearchInfo> result = new ArrayList<>();
		try {
			List<String> itemPropertyColumnNames = getItemColumnNames(rs);
			while (rs.next()) {
				RemoteSearchInfo remoteSearchInfo = new RemoteSearchInfo();
				remoteSearchInfo.setEslBarcode(rs.getString("PLBARCODE"));
				remoteSearchInfo.setPlState(rs.getString("PLSTATE"));

				Map<String, String> props = new HashMap<>();
				for (String columnName : itemPropertyColumnNames) {
					props.put(columnName, rs.getString(columnName));
				}
				remoteSearchInfo.setItemProperties(props);

				// Every selection name must be a column of the result set. An unknown name raises
				// SQLException, which ends processing without adding the current row.
				for (String selectionName : selectionNames) {
					remoteSearchInfo.setValue(selectionName, rs.getString(selectionName));
				}
				result.add(remoteSearchInfo);
			}

		} catch (SQLException e) {
			log.error("E52178 : Failed to populate Item : " + e.getMessage(), e);
		}

		return result;
	}

	private List<String> getItemColumnNames(ResultSet resultSet) throws SQLException {
		int numberOfColumns = resultSet.getMetaData().getColumnCount();
		List<String> result = new ArrayList<>(numberOfColumns);
		for (int i = 1; i <= numberOfColumns; i++) {
			// Only PLBARCODE is left out, so PLSTATE appears both in its own field and among the
			// item properties.
			if (!resultSet.getMetaData().getColumnName(i).equals("PLBARCODE"))
				result.add(resultSet.getMetaData().getColumnName(i));
		}

		return result;
	}
}
