package se.tortevio.statistics.data;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * <tt>StatisticsData</tt> holds the statistics of a server.
 */
@Data
public class StatisticsData {
	/**
	 * The version of this.
	 */
	private final int statisticsVersion = 5;
	/**
	 * The ID of this server.
	 */
	private String serverId;
	private long timestamp;
	private StatisticsDataVersion version;
	private StatisticsDataSettings settings;
	private StatisticsDataInfrastructure infrastructure;
	private StatisticsDataUpdates updates;
	private StatisticsDataConfiguration configuration;
	/**
	 * Statistics per item.
	 */
	private List<ItemStatistics> items;
	private StatisticsDataStoreInformation storeInformation;
	/**
	 * Information about licenses.
	 */
	private StatisticsLicenses licenses;

	/**
	 * Lombok generates a getter but no setter for the final statisticsVersion, so every instance
	 * reports 5. Setters here store the given lists and map.
	 */
	@Data
	public static class ItemStatistics {
		/**
		 * Item ID.
		 */
		private String id;
		private long date;
		private List<String> ids;
		private Map<String, String> data;
		private boolean delta;
		private boolean linked;
	}
}
