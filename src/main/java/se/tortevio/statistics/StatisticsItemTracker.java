package se.tortevio.statistics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.jpa.entity.item.ItemSic;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.statistics.data.StatisticsData;

/**
 * Collects item statistics to send, in two lists that share one size cap. Delta entries come from
 * tracked changes and survive restarts through itemSync.dat. Complete entries are rebuilt from the
 * database before each send.
 */
public class StatisticsItemTracker
{
	/******************************
	 * INTERNAL ENUM
	 *****************************/
	public enum ItemSyncState
	{
		/**
		 * The ordinals are stored in PRICER_INTERNAL_ITEM_SYNC_STATE and written into SQL, so
		 * reordering these constants changes the meaning of stored rows.
		 */
		NOT_SYNCED,
		SYNC_NEEDED, // Set when a change of the item is tracked (if not already SYNC_COMPLETE)
		/**
		 * Has the highest ordinal, so the sync-state DESC ordering puts SYNC_NEEDED items ahead of
		 * NOT_SYNCED ones.
		 */
		SYNC_COMPLETE, 
	}
	
	/******************************
	 * PRIVATE MEMBERS
	 *****************************/
	private static final Logger log = LogManager.getLogger(StatisticsItemTracker.class);
	/**
	 * Counts characters of property names plus values, not bytes: 5 * 1024 * 1024 = 5,242,880
	 * characters across both lists.
	 */
	private static final int MAX_DATA_SIZE = 5 * 1024 * 1024; // approximate
	
	private ObjectMapper objectMapper;
	private ItemServiceInternal itemService;
	private PLDBManager pldbManager;

	/*
	 * ITEM STATISTICS. Delta statistics are kept until they have been successfully sent,
	 * complete statistics are cleared after every send attempt.
	 */
	private List<StatisticsData.ItemStatistics> completeStatistics;
	/**
	 * Each size counter must match the contents of its list; clear and reset them together.
	 */
	private int completeStatisticsSize;

	private List<StatisticsData.ItemStatistics> deltaStatistics;
	private int deltaStatisticsSize;

	/*
	 * Delta statistics are kept in memory and only written to this file
	 * when saveDeltaStatistics is called.
	 */
	private File deltaStatisticsFile;
	
	
	/******************************
	 * CONSTRUCTOR
	 *****************************/
	StatisticsItemTracker(ItemServiceInternal is, PLDBManager pldbManager)
	{
		this.itemService = is;
		this.pldbManager = pldbManager; 
		
		this.objectMapper = new ObjectMapper();
		deltaStatisticsFile = new File(R3ServerFileUtil.R3Folder.STATISTICS.getFolder(), "itemSync.dat");
		deltaStatistics = new ArrayList<StatisticsData.ItemStatistics>();
		deltaStatisticsSize = 0;
		completeStatistics = new ArrayList<StatisticsData.ItemStatistics>();
		completeStatisticsSize = 0;
		
		// Replaces the delta list and recomputes its size from the file. If the file is missing or
		// unreadable, the list is empty.
		loadDeltaStatistics();
	}

	/******************************
	 * PRIVATE METHOD 
	 ******************************/
	/**
	 * Returns {@link List<ItemId>} of {@link Item}s whose sync state is not {@link ItemSyncState.SYNC_COMPLETE}
	 * and which are either linked or have sync state {@link ItemSyncState.SYNC_NEEDED}.
	 * 
	 * @param limitCount - Number of records it should provide.
	 * @param factory - Represent {@link IDBFactory}
	 * @return the found item ids, possibly partial if the query failed
	 */
	private List<ItemId> getItemsOfInterest(int limitCount, IDBFactory factory) {
		// Linked items come first, then items ordered by sync state and most recent update.
		final String q = 
				"SELECT DISTINCT ITEM.ITEMID FROM ITEM LEFT OUTER JOIN ECLINK ON ECLINK.LINITEMIDREF = ITEM.ITEMID WHERE" +
				" (ITEM.PRICER_INTERNAL_ITEM_SYNC_STATE != " + ItemSyncState.SYNC_COMPLETE.ordinal() + ")" +
				" && (     (ECLINK.LINITEMIDREF = ITEM.ITEMID)     OR     (ITEM.PRICER_INTERNAL_ITEM_SYNC_STATE = " + ItemSyncState.SYNC_NEEDED.ordinal() + ") )" +
				" ORDER BY ECLINK.LINITEMIDREF = ITEM.ITEMID DESC, ITEM.PRICER_INTERNAL_ITEM_SYNC_STATE DESC, ITEM.PFI_UPDATE_TIME DESC LIMIT 0, " + limitCount;
		
		// On an SQL error the rows read so far are returned, so callers may get a partial list.
		List<ItemId> items = new ArrayList<ItemId> ();
		IConnection con = null;
		IStatement stmt = null;
		try {
			con = factory.createConnection();
			stmt = factory.createStatement(con);
			ResultSet rs = stmt.executeQuery(q);
			while (rs.next()) {
				items.add(new ItemId(rs.getString("ITEMID")));
			}
		} catch (SQLException e) {
			log.error("E70237 : Error occurred while retrieving items of interest" + e.getMessage());
		} finally {
			try {
				if (null != stmt) {
					stmt.close();
				}
			}  catch (SQLException e) {
				log.error("E70238 : Exception occurred in closing stmt statement" + e.getMessage(), e);
			}
			factory.freeConnection(con);
		}
		return items;
	}
	
	/******************************
	 * PACKAGE MEMBERS
	 ******************************/
	/**
	 * This method will be called while sending the item statistics.
	 * This will set the completeStatistics list. 
	 * 
	 * @param factory - which represents {@link IDBFactory} connection.
	 */
	void collectCompleteStatistics(IDBFactory factory) {
		// Skips the query when the cap is already reached. Tracking can still stop part way
		// through the loop below.
		if (deltaStatisticsSize + completeStatisticsSize < MAX_DATA_SIZE) {
			// At most 15,000 items per send, linked items first.
			List<ItemId> items = getItemsOfInterest(15_000, factory);
			
			for  (ItemId x : items) {
				Item itemToSend = null;
				try {
					itemToSend = this.itemService.getItem(x);
				} catch (ItemNotExistException e) {
					// An item removed between the query and this lookup is skipped.
					continue;
				}
				
				// No old item, so the whole item is tracked.
				boolean success = this.trackItemChanges(null, itemToSend);
				// False means the cap is reached; later items would be refused too.
				if (!success) {
					break;
				};
			}
		}		
	}
	
	/**
	 * A new list with the delta entries first, then the complete ones. Later clears of the tracker
	 * lists do not affect it.
	 */
	public List<StatisticsData.ItemStatistics> getStatistics() {
		return ListUtils.union(deltaStatistics, completeStatistics);
	}
	
	/**
	 * Item sync state will be updated to SYNC_COMPLETE for all the items whose statistics has been sent.
	 * Called from {@link StatisticsServiceImpl#sendStatistics()} once the statistics have been accepted.
	 */
	void markCompleteStatisticsAsSynced()
	{
		// One statement is reused for every item. An exception stops the loop, and the unmarked
		// items are queried again on the next collect.
		try (
				final Connection conn = DBConnectionManager.getSingleton().getConnection();
				final PreparedStatement ps = conn.prepareStatement(
						"UPDATE ITEM SET PRICER_INTERNAL_ITEM_SYNC_STATE = ? WHERE ITEMID = ?"
				);
			)
		{
			for (StatisticsData.ItemStatistics ss : this.completeStatistics)
			{
				ps.setInt(1, ItemSyncState.SYNC_COMPLETE.ordinal());
				ps.setString(2, ss.getId());
				ps.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			log.error("E70239 : Exception occurred while executing sync state update batch: " + e);
		}
	}
	
	/**
	 * Tracks item changes within this statistics gatherer so that they can be sent 
	 * to the client mailbox server.
	 * 
	 * @param oldItem the item before the change, or null to track the whole item
	 * @param newItem the item after the change
	 * @return false if the size limit of the statistics has been reached, true otherwise
	 */
	boolean trackItemChanges(Item oldItem, Item newItem) {
		// A complete statistics sync is when there is no old item.
		boolean completeStatisticsSync = oldItem == null;
		
		// Maps property name to new value. A cleared property is kept with a null value, so the
		// receiver sees the removal.
		Map<String, String> changedItemProperties = new HashMap<String, String>();
		
		int changedItemPropertiesSize = 0;
		// These two are not sent, so they never count as changes.
		for(ItemPropertyValue x : newItem.getItemProperties().values()) {
			// Skipped PRICER_INTERNAL_ITEM_SYNC_STATE, PFI_UPDATE_TIME item properties while sending item statistics.
			if("PFI_UPDATE_TIME".equals(x.getName().getName()) ||
			   "PRICER_INTERNAL_ITEM_SYNC_STATE".equals(x.getName().getName())) {
				continue;
			}
			
			ItemPropertyValue oldThing = null;
			if (!completeStatisticsSync) {
				oldThing = oldItem.getItemProperty(x.getName());
			}
			String oldValue = (oldThing == null ? null : oldThing.getValue());
			String newValue = x.getValue();
			if ((oldValue == null && newValue == null) || 
				(oldValue != null && newValue != null && newValue.equals(oldValue))) {
				continue;
			}
			changedItemProperties.put(x.getName().getName(), newValue);
			// Example: name "PRICE" (5) with value "12.50" (5) adds 10; a null value counts only
			// the name.
			changedItemPropertiesSize += x.getName().getName().length() + (newValue == null ? 0 : newValue.length());
		}		
		
		if (!changedItemProperties.isEmpty()) {
			StatisticsData.ItemStatistics statistics = new StatisticsData.ItemStatistics();

			// The item id comes first, then its SICs. It is copied into an ArrayList because
			// singletonList cannot grow.
			List<String> allIds = new ArrayList<>(Collections.singletonList(newItem.getItemId().getItemId()));
			for (ItemSic x : this.itemService.getAllItemSICs(newItem.getItemId())) {
				allIds.add(x.getSic());
			}
			statistics.setId(newItem.getItemId().getItemId());
			statistics.setIds(allIds);
			statistics.setData(changedItemProperties);
			statistics.setDate(new Date().getTime());
			statistics.setDelta(!completeStatisticsSync);
			statistics.setLinked(this.pldbManager.itemHasLinks(newItem.getItemId().getItemId()));
			
			// This runs before the size check, so a change dropped for size still leaves the item
			// SYNC_NEEDED (forced below for SYNC_COMPLETE items). It is then picked up by the next
			// complete collection.
			if(!completeStatisticsSync) {
				this.updateSyncState(oldItem);
			}
			
			// The check comes before adding, so the total can pass MAX_DATA_SIZE by one item's
			// size.
			if (deltaStatisticsSize + completeStatisticsSize >= MAX_DATA_SIZE) {
				if (!completeStatisticsSync) {
					this.setSyncNeeded(newItem);
				}
				return false; // So we won't add too much.
			}

			if (completeStatisticsSync) {
				completeStatistics.add(statistics);
				completeStatisticsSize += changedItemPropertiesSize;
			}
			else {
				deltaStatistics.add(statistics);
				deltaStatisticsSize += changedItemPropertiesSize;
			}
		}
		
		// Also true when nothing changed.
		return true;
	}
	
	private void setSyncNeeded(Item item)
	{
		try (
				final Connection conn = DBConnectionManager.getSingleton().getConnection();
				final PreparedStatement ps = conn.prepareStatement(
						"UPDATE ITEM SET PRICER_INTERNAL_ITEM_SYNC_STATE = ? WHERE ITEMID = ?"
				);
			)
		{
			ps.setInt(1, ItemSyncState.SYNC_NEEDED.ordinal());
			ps.setString(2, item.getItemId().getItemId());
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			log.error("E70231 : Exception occurred when updating sync state: " + e);
		}
	}
	
	private void updateSyncState(Item item)
	{
		// The condition leaves SYNC_COMPLETE items as they are. Failures are only logged.
		final String sql = "UPDATE ITEM SET PRICER_INTERNAL_ITEM_SYNC_STATE = " + ItemSyncState.SYNC_NEEDED.ordinal() +
				" WHERE ITEMID = ? AND PRICER_INTERNAL_ITEM_SYNC_STATE != " + ItemSyncState.SYNC_COMPLETE.ordinal();
		
		try (
				final Connection conn = DBConnectionManager.getSingleton().getConnection();
				final PreparedStatement ps = conn.prepareStatement(sql);
			)
		{
			ps.setString(1, item.getItemId().getItemId());
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			log.error("E70231 : Exception occurred when updating sync state: " + e);
		}
	}
	
	/**
	 * Called after every send attempt, successful or not.
	 */
	void removeCompleteStatistics()
	{
		completeStatistics.clear();
		completeStatisticsSize = 0;
	}
	
	void removeDeltaStatistics()
	{
		deltaStatistics.clear();
		
		// The file is deleted with the list so a restart does not reload entries that were already
		// sent.
		this.deltaStatisticsFile.delete();
		deltaStatisticsSize = 0;
	}
	
	/**
	 * Overwrites the file with the whole current list. mkdirs covers the first write into a
	 * missing folder.
	 */
	void saveDeltaStatistics() {
		try {
			deltaStatisticsFile.getParentFile().mkdirs();
			this.objectMapper.writeValue(deltaStatisticsFile, deltaStatistics);
		} catch (IOException e) {
			log.warn("L70226 : Statistics failed to save data to file: " + e);
		}
	}
	
	private void loadDeltaStatistics() {
		deltaStatisticsSize = 0;
		try {
			deltaStatistics = this.objectMapper.readValue(deltaStatisticsFile, new TypeReference<List<StatisticsData.ItemStatistics>>(){});
			
			for(StatisticsData.ItemStatistics x : deltaStatistics) {
				for(Map.Entry<String, String> y : x.getData().entrySet()) {
					// Same size formula as trackItemChanges, so the cap still applies after a
					// restart.
					deltaStatisticsSize += y.getKey().length() + (y.getValue() == null ? 0 : y.getValue().length());
				}
			}
			
		} catch (IOException e) {
			deltaStatistics = new ArrayList<StatisticsData.ItemStatistics>();
		}
	}
}
