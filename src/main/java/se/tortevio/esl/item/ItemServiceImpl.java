/*
 * Serves item reads and changes for electronic shelf labels. Reads go through an optional
 * heap-bounded ITEMS cache whose misses are loaded from the item table by ItemEntryFactory. SIC
 * codes are first resolved to their owning item id. Creates and updates are delegated to
 * ItemUpdateService, and after an update the old and new item are compared for shelf-talker and
 * statistics tracking. Delayed updates are persisted elsewhere and mirrored in an in-memory sorted
 * set of due dates, which initTimedUpdates must fill before any timed-update method is used.
 * Deletion unlinks labels, removes image files, deletes the row and evicts the cache.
 */
package se.tortevio.esl.item;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.basesupport.cache.CacheFactory;
import se.tortevio.basesupport.cache.CacheName;
import se.tortevio.basesupport.cache.CacheValueHandler;
import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.web.UiConfigurationEnum;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.item.ItemDBManager;
import se.tortevio.item.ItemDelayedScheduler;
import se.tortevio.jpa.dao.item.ItemDelayedDao;
import se.tortevio.jpa.dao.item.ItemSicDao;
import se.tortevio.jpa.entity.item.ItemSic;
import se.tortevio.merchandising.ShelfTalkerService;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.statistics.StatisticsServiceInternal;
import se.tortevio.util.ItemIdModifier;
import se.tortevio.webserver.UiConfigurationServiceInternal;

@Service("ItemService")
public class ItemServiceImpl implements ItemServiceInternal {
	private static final Logger log = LogManager.getLogger(ItemServiceImpl.class);
	private final ItemSicDao itemSicDao;
	private final ItemPropertyServiceInternal itemPropertyService;
	private final SystemParameterInternal systemParameter;
	private final ItemUpdateService itemUpdateService;
	private final ItemDelayedDao itemDelayedDao;
	private final ItemDBManager itemDBManager;
	private final ShelfTalkerService shelfTalkerService;
	private final UiConfigurationServiceInternal uiConfigurationService;
	private final IDBFactory dbFactory;
	private final PricerLabelValidationService validationService;

	/**
	 * Sorted set of due dates for delayed updates. It is null until initTimedUpdates runs, and it
	 * lets headSet return every date before a given time in order.
	 */
	private TreeSet<Date> timedUpdates;
	private final ItemDelayedScheduler itemDelayedScheduler;
	private final CacheFactory cacheFactory;
	private final ItemIdModifier itemIdModifier;

	@Autowired
	public ItemServiceImpl(ItemSicDao itemSicDao, ItemPropertyServiceInternal itemPropertyService, SystemParameterInternal systemParameter, ItemUpdateService itemUpdateService,
			ItemDelayedDao itemDelayedDao, ItemDBManager itemDBManager, ShelfTalkerService shelfTalkerService, UiConfigurationServiceInternal uiConfigurationService, IDBFactory dbFactory,
			PricerLabelValidationService validationService, CacheFactory cacheFactory, ItemIdModifier itemIdModifier, ItemDelayedScheduler itemDelayedScheduler) {
		this.itemSicDao = itemSicDao;
		this.itemPropertyService = itemPropertyService;
		this.systemParameter = systemParameter;
		this.itemUpdateService = itemUpdateService;
		this.itemDelayedDao = itemDelayedDao;
		this.itemDBManager = itemDBManager;
		this.shelfTalkerService = shelfTalkerService;
		this.uiConfigurationService = uiConfigurationService;
		this.dbFactory = dbFactory;
		this.validationService = validationService;
		this.cacheFactory = cacheFactory;
		this.itemIdModifier = itemIdModifier;
		this.itemDelayedScheduler = itemDelayedScheduler;
	}

	@Override
	public void init() {
		// The cache exists only when this parameter is on; getItemInternal checks the same
		// parameter on every read before it looks the cache up.
		if (!systemParameter.getBoolean(SystemParameters.ITEM_CACHE_ACTIVE)) {
			return;
		}
		CacheConfiguration config = new CacheConfiguration();
		PersistenceConfiguration pc = new PersistenceConfiguration();
		pc.strategy(PersistenceConfiguration.Strategy.NONE);
		config.persistence(pc);
		config.setEternal(false);
		// 30 * 3600 = 108000 seconds, so an entry expires 30 hours after it is written or 30 hours
		// after it is last read, whichever comes first.
		config.setTimeToLiveSeconds(30 * 3600L);
		config.setTimeToIdleSeconds(30 * 3600L);
		// Heap budget as a share of the JVM maximum, done in long arithmetic with the multiply
		// before the divide. For example, 4294967296 bytes at 10 percent gives 429496729 bytes.
		config.setMaxBytesLocalHeap((Runtime.getRuntime().maxMemory() * systemParameter.getInt(SystemParameters.ITEM_CACHE_SIZE_PERCENTAGE)) / 100L);
		// Registers the entry factory that loads a missing item from the database when its key is
		// not cached.
		cacheFactory.createCache(CacheName.ITEMS, config, new ItemEntryFactory());
	}

	@Override
	public ItemUpdateInfo updateItem(ItemUpdateRequest itemUpdateRequest, Item oldItem, List<String> changedFields) throws ItemException, ItemSicException, ItemSicIdExistsAsItemException,
			ItemNameException {
		// The pre-update state is captured before the update runs, so it can be compared with the
		// state read back afterwards.
		if (oldItem == null) {
			oldItem = getItem(itemUpdateRequest.getItemId());
		}
		final ItemUpdateInfo iui = itemUpdateService.updateItem(changedFields, itemUpdateRequest, oldItem);
		try {
			// Reads the item again after the update, so the shelf-talker and statistics checks
			// compare the before and after states.
			final Item item = getItem(itemUpdateRequest.getItemId());
			if (oldItem != null && item != null) {
				final String shelfTalkerPropertyName = systemParameter.getString(SystemParameters.MERCHANDISING_PROPERTY);
				if (shelfTalkerPropertyName != null && shelfTalkerPropertyName.length() > 0) {
					checkMerchandisingShelfTalkerUpdate(item, oldItem, shelfTalkerPropertyName);
				}
				// The statistics service is fetched from the application context at call time
				// rather than injected through the constructor.
				final StatisticsServiceInternal ssi = PricerApplicationContextHolder.getBean(StatisticsServiceInternal.class);

				ssi.trackItemChanges(oldItem, item);

			}

		} catch (ItemNotExistException e) {
		}
		return iui;

	}

	/**
	 * Records the item for shelf-talker handling only when the configured merchandising property's
	 * value differs between the two versions. ObjectUtils.equals treats two null values as equal.
	 */
	private void checkMerchandisingShelfTalkerUpdate(Item newItem, Item oldItem, String shelfTalkerPropertyName) {
		if (itemPropertyService.getProperty(shelfTalkerPropertyName) == null) {
			log.warn("L44334 : System parameter MERCHANDISING_PROPERTY is configured but corresponding Item Configuration field name can not be found.");
			return;
		}
		final ItemPropertyValue oldShelfMerchandisingValue = oldItem.getItemProperty(new ItemPropertyName(shelfTalkerPropertyName));
		final ItemPropertyValue newShelfMerchandisingValue = newItem.getItemProperty(new ItemPropertyName(shelfTalkerPropertyName));
		if (!ObjectUtils.equals(oldShelfMerchandisingValue.getValue(), newShelfMerchandisingValue.getValue())) {
			log.debug("L44291 : Shelf talker property changed");
			// For example, a value changing from "A" to "B" saves the item id; "A" to "A" saves
			// nothing.
			shelfTalkerService.saveShelfTalkerChangedItem(newItem.getItemId().getItemId());
		}
	}

	@Override
	@Transactional(readOnly = true)
	public void initTimedUpdates() throws InitializationException {
		// Loads every pending due date. The TreeSet collapses equal dates, while the scheduler
		// receives the full list as returned.
		final List<Date> dates = itemDelayedDao.findAllDelayedUpdates();
		this.timedUpdates = new TreeSet<>();
		timedUpdates.addAll(dates);
		itemDelayedScheduler.init(dates);
	}

	@Override
	public void addTimedUpdate(ItemUpdateRequest itemUpdateRequest, Date validFrom) throws ItemException {
		// The update is persisted first, then its date is added to the in-memory set and to the
		// scheduler so both see it.
		itemUpdateService.addTimedUpdate(itemUpdateRequest, validFrom);
		this.timedUpdates.add(validFrom);
		itemDelayedScheduler.addUpdate(validFrom);
	}

	@Override
	public ValidItemId getValidItemId(final ItemId itemId) {
		return getValidItemId(itemId.getItemId());
	}

	/**
	 * If the string is a known SIC code, the result carries the owning item id plus that SIC;
	 * otherwise the string is used as the item id itself.
	 */
	@Override
	public ValidItemId getValidItemId(final String itemId) {
		final ItemSic itemSic = this.itemSicDao.findFromSicCode(itemId);
		if (itemSic != null) {
			return new ValidItemId(itemSic.getItemid(), itemSic.getSic());
		} else {
			return new ValidItemId(itemId);
		}
	}

	@Override
	public void clearItemCache() {
		// Clears every cache held by the factory, not only ITEMS.
		cacheFactory.clearAllCaches();
	}

	@Override
	public void removeItemFromCache(ItemId itemId) {
		itemUpdateService.removeItemFromCache(itemId);
	}

	@Override
	public Item getItem(String itemId) throws IllegalArgumentException {
		if (Strings.isNullOrEmpty(itemId)) {
			log.error("L66037 : ItemId must be specified");
			throw new IllegalArgumentException("ItemId must be specified");
		}
		return getItemAcceptingNull(new ItemId(itemId));
	}

	@Override
	public Item getItem(final ItemId itemId) throws ItemNotExistException {
		// SIC resolution happens before the lookup, so cache keys and database queries always use
		// the owning item id.
		final Item item = getItemInternal(getValidItemId(itemId));
		// Shallow clone to prevent altering cache and allowing for safe modification of SIC list.
		// Itempropertyvalues should not be modified very deep, so shallow clone ok.
		final Item item2 = new Item(item.getItemProperties().values());
		item2.setSicList(item.getSicList());
		return item2;
	}

	@Override
	public Item getItemAcceptingNull(final ItemId itemId) {
		// Null or empty ids fail fast; a valid id whose item does not exist yields null.
		if (itemId == null || Strings.isNullOrEmpty(itemId.getItemId())) {
			log.error("L66035 : ItemId must be specified");
			throw new IllegalArgumentException("ItemId must be specified");
		}
		try {
			return getItem(itemId);
		} catch (ItemNotExistException e) {
			return null;
		}
	}

	@Override
	public List<Item> getItems(List<ItemId> itemIds) {
		if (itemIds == null) {
			log.error("L66036 : ItemIds must be specified");
			throw new IllegalArgumentException("ItemIds must be specified");
		}
		// The result has the same size and order as the input, with a null slot for each id that
		// has no item.
		List<Item> items = new ArrayList<>(itemIds.size());
		for (ItemId itemId : itemIds) {
			items.add(getItemAcceptingNull(itemId));
		}
		return items;
	}

	/**
	 * Without the cache every call queries the database. With the cache, a miss is filled through
	 * ItemEntryFactory, which yields null for a missing item.
	 */
	private Item getItemInternal(final ValidItemId itemId) throws ItemNotExistException {
		if (!systemParameter.getBoolean(SystemParameters.ITEM_CACHE_ACTIVE)) {
			return loadItem(itemId);
		}
		final Ehcache itemCache = cacheFactory.getCache(CacheName.ITEMS);
		final CacheValueHandler<Item> cacheValueHandler = new CacheValueHandler<>();
		Item i = cacheValueHandler.getUnsafeValue(itemCache, itemId);
		if (i == null) {
			// The key is removed so that no entry is kept for a missing item; an item created
			// later is then loaded on its next read.
			itemCache.remove(itemId);
			throw new ItemNotExistException("Item does not exist", itemId);
		}
		return i;
	}

	/**
	 * Cache loader that accepts either a ValidItemId or a plain String key and rejects any other
	 * key type. A missing item is returned as null rather than thrown.
	 */
	private class ItemEntryFactory implements CacheEntryFactory {

		@Override
		public Object createEntry(final Object o) throws Exception {
			ValidItemId itemId;
			if (o instanceof ValidItemId) {
				itemId = (ValidItemId) o;
			} else if (o instanceof String) {
				itemId = new ValidItemId((String) o);
			} else {
				log.error("L65995 : String or ValidItemId argument required. Type: {}", o.getClass());
				throw new IllegalArgumentException("String or ValidItemId argument required.");
			}

			try {
				return loadItem(itemId);
			} catch (ItemNotExistException e) {
				return null;
			}
		}
	}

	/**
	 * Builds a literal query with the escaped id and maps the single row through ItemPopulator. No
	 * row means ItemNotExistException, and a SQLException is rethrown as a runtime
	 * PricerRuntimeException.
	 */
	private Item loadItem(final ItemId itemId) throws ItemNotExistException {
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM item WHERE ITEMID='").append(escapeSqlLiteral(itemId.getItemId())).append("';");
		try {
			QueryExecutor queryExecutor = new QueryExecutor();
			Item item = queryExecutor.typedOneQuery(query.toString(), new Item(), new ItemPopulator(itemPropertyService, this));
			if (item == null) {
				log.debug("L65994 : Item not found, itemid: {}", itemId);
				throw new ItemNotExistException("Item not found, itemid: " + itemId, itemId);
			}

			return item;
		} catch (SQLException e) {
			log.error("E80018 : getItem SQLException received {}", e.getMessage(), e);
			throw new PricerRuntimeException("getItem SQLException received" + e.getMessage(), e);
		}
	}

	@Override
	public List<ItemSic> getAllItemSICs(final ItemId itemId) {
		return itemSicDao.findAllFromItemId(itemId.getItemId());
	}

	@Override
	public List<String> getAllSICs(ItemId itemId) {
		// Extracts only the SIC strings, in the order the DAO returns the records.
		List<String> result = new LinkedList<>();
		for (ItemSic tmp : getAllItemSICs(itemId)) {
			result.add(tmp.getSic());
		}
		return result;
	}

	@Override
	public ItemUpdateInfo createNewItem(ItemUpdateRequest req, List<String> changedFields) throws ItemException, ItemSicException, ItemItemIdExistsAsSicException, ItemSicIdExistsAsItemException,
			ItemNameException {
		String itemId = req.getItemId().getItemId();
		// Any whitespace character, such as a space or tab, rejects the id; for example "12 34"
		// fails.
		if (CharMatcher.whitespace().matchesAnyOf(itemId)) {
			throw new ItemNameException("Invalid item id: " + itemId);
		}
		// Check so item id does not exist as a SIC
		ItemSic itemSic = this.itemSicDao.findFromSicCode(req.getItemId().getItemId());
		if (itemSic != null) {
			throw new ItemItemIdExistsAsSicException("ItemId exists as SIC: " + itemSic.toString());
		}
		try {
			// A SIC in the request that already exists as an item id is reported as a general
			// ItemException carrying the same message.
			ItemUpdateInfo iui = itemUpdateService.createItem(changedFields, req);
			// Eviction after creation makes the next read load the new row rather than any
			// existing cache entry.
			removeItemFromCache(req.getItemId());
			return iui;
		} catch (ItemSicIdExistsAsItemException e) {
			log.error("E18257 : createNewItem : {}", e.getMessage());
			throw new ItemException(e.getMessage());
		}
	}

	@Override
	public boolean itemExists(final ItemId itemId) {
		try {
			getItem(itemId);
			return true;
		} catch (ItemNotExistException e) {
			return false;
		}
	}

	@Override
	public Item getItemForPreload(final ItemId itemId) {
		Item preloadItem = getItemForPreloadedRequest(itemId);
		if (preloadItem == null) {
			return null;
		}
		try {
			Item item = getItem(itemId);
			// The properties are copied into a new HashMap, so the merge below writes into a map
			// owned by this method.
			Item baseItem = new Item(itemId, new HashMap<>(item.getItemProperties()), item.getSicList());
			for (Map.Entry<ItemPropertyName, ItemPropertyValue> entry : preloadItem.getItemProperties().entrySet()) {
				baseItem.getItemProperties().put(entry.getKey(), entry.getValue());
			}
			return baseItem;
		} catch (ItemNotExistException e) {
			log.warn("L65216 : Trying to load base item for a preload item. "
					+ "THe base item does not exist while the preload item does. This also" + " means there exists linked labels with no corresponding item. "
					+ "No preloading occured. Internal error for item id: {}", itemId);
			return null;
		}
	}

	private Item getItemForPreloadedRequest(ItemId itemId) {
		Map<ItemPropertyName, ItemPropertyValue> properties = new HashMap<>();
		IPreparedStatement preStmtGetItemDelayed = null;
		IConnection conn = null;
		ResultSet rs = null;
		try {
			conn = this.dbFactory.createConnection();
			// Only the delayed row with the earliest VALID_FROM is read, because of the ascending
			// order and LIMIT 1.
			preStmtGetItemDelayed = dbFactory.createPreparedStatement("SELECT * FROM ITEM_DELAYED WHERE ITEMID=? ORDER BY VALID_FROM ASC LIMIT 1", conn);
			preStmtGetItemDelayed.setString(1, itemId.getItemId());
			rs = preStmtGetItemDelayed.executeQuery();
			if (!rs.next()) {
				return null;
			}
			int numberOfColumns = rs.getMetaData().getColumnCount();
			// Colidx always + 1 first index in db is 1, QueryExecutor a bit more elegant but is not memory optimized to deal with large result sets
			for (int colIdx = 0; colIdx < numberOfColumns; colIdx++) {
				String columnName = rs.getMetaData().getColumnName(colIdx + 1);
				// Columns are matched to item properties by name. Unknown columns are logged and
				// skipped, and null values are left out so they do not override base values in
				// getItemForPreload.
				ItemProperty property = itemPropertyService.getProperty(columnName);
				if (property == null) {
					log.error("L65075 : Internal error. Column in item db table not defined as item property, col {}", columnName);
					continue;
				}
				String itemPropertyValue = rs.getString(colIdx + 1);
				if (itemPropertyValue != null) {
					ItemPropertyValue propertyValue = new ItemPropertyValue(new ItemPropertyName(columnName),
							itemPropertyService.getProperty(columnName).getNumber(), rs.getString(colIdx + 1));
					properties.put(new ItemPropertyName(columnName), propertyValue);
				}
			}
		} catch (SQLException e) {
			log.error("E18047 : DB error when loading preload item info, message: {} for item: ", e.getMessage(), itemId);
			throw new PricerRuntimeException(e.getMessage(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (preStmtGetItemDelayed != null) {
					preStmtGetItemDelayed.close();
				}
			} catch (SQLException e) {
				log.error("E18049 : Exception in closing oPreStmtGetItem {}", e.getMessage(), e);
			}
			dbFactory.freeConnection(conn);
		}
		// SICs come from the SIC table through the DAO, not from the delayed row.
		return new Item(itemId, properties, getAllSICs(itemId));
	}

	@Override
	public Collection<String> getTimedUpdatesForExecution(Date current) {
		// A new SimpleDateFormat is made per call because the class is not thread-safe. headSet is
		// exclusive: with dates {10:00, 12:00} and current 12:00, only the 10:00 entry is
		// returned, as "yyyy-MM-dd 10:00:00".
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return timedUpdates.headSet(current).stream().map(sdf::format).collect(Collectors.toList());
	}

	@Override
	public void deleteItemDelayed(final String itemId, String validFrom) {
		// Uses the same pattern as getTimedUpdatesForExecution, so strings returned there parse
		// back to dates that match set entries. An unparsable string throws before the database
		// row is touched.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			timedUpdates.remove(sdf.parse(validFrom));
		} catch (ParseException e) {
			throw new PricerRuntimeException("Failed to parse date '"+validFrom+"'.", e);
		}
		itemDBManager.deleteItemDelayed(itemId, validFrom);
	}

	@Override
	public List<Map<ItemPropertyName, ItemPropertyValue>> getItemDelayed(Date current) {
		// Unlike getTimedUpdatesForExecution, this headSet includes current itself. The in-memory
		// set lets the database query be skipped when nothing is due at or before current.
		if (timedUpdates.headSet(current, true).isEmpty()) {
			// Nothing to do
			return Collections.emptyList();
		}
		return itemDBManager.getItemDelayed(current);
	}

	@Override
	public List<Object[]> getDelayedUpdatesGroupedByDate() {
		return itemDelayedDao.getDelayedUpdatesGroupedByDate();
	}

	@Override
	public List<ItemPropertyValue> getItemPropertyValues(ItemPropertyName propertyName) {
		// An unknown property name yields an empty list. A SQL error is logged, and whatever
		// values were collected before it are returned.
		ItemProperty prop = itemPropertyService.getProperty(propertyName.getName());
		List<ItemPropertyValue> result = new ArrayList<>();
		if (prop == null) {
			return result;
		}
		ResultSet rs = null;
		try (QueryExecutor executor = new QueryExecutor()) {
			rs = executor.executeQuery("SELECT DISTINCT `" + prop.getName() + "` FROM ITEM");
			while (rs.next()) {
				String value = rs.getString(1);
				// Each distinct column value, including null, becomes one ItemPropertyValue tagged
				// with the property id.
				result.add(new ItemPropertyValue(prop.getId(), value));
			}
		} catch (SQLException e) {
			log.error("L44759 : SQL exception", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.error("L44758 : SQL exception", e);
				}
			}
		}
		return result;
	}

	@Override
	public ResultCode deleteItem(ItemId itemId, boolean ignoreLinkErrorSafety) {
		// Sanity
		if (itemId == null || itemId.getItemId() == null || itemId.getItemId().isEmpty()) {
			log.error("L66034 : ItemId must be specified");
			throw new IllegalArgumentException("Item must be specified");
		}
		// From here on, the id is treated as the owning item id, with no SIC lookup.
		final ValidItemId validItemId = new ValidItemId(itemId);

		log.debug("D18014 : Inside deleteItem() for Delete Item Response");

		// Delete image
		handleImagesFromImageAPI(validItemId);
		log.debug("D18296 : Unlinking any linked ESLs.");
		// Unlink linked ESLs
		ResultCode rc = null;
		try {
			// Unlinks every label linked to this item; ignoreLinkErrorSafety is passed through to
			// the label service unchanged.
			rc = PricerApplicationContextHolder.getBean(PricerLabelServiceInternal.class).unlinkByBarcode(null, validItemId, null, null, false, null, ignoreLinkErrorSafety).getResultCode();
		} catch (InvalidBarcodeException ibe) {
			// Can not happen
		}

		// Having no linked label is not an error for deletion; any other failure returns before
		// the item row is deleted, after images have already been handled.
		if (!rc.isSuccess() && rc != ResultCode.ERROR_NO_LINK) {
			return rc;
		}

		if (rc == ResultCode.ERROR_NO_LINK) {
			rc = ResultCode.SUCCESS;
		}

		log.debug("D18015 : {} Item is not linked to any PL", validItemId);

		// Delete item
		if (deleteAndRemoveFromCache(validItemId)) {
			log.debug("D18016 : Delete the Item id {} from  the database", validItemId);
		} else {
			return ResultCode.ERROR_ITEM_ERROR;
		}
		return rc;
	}

	/**
	 * The id is trimmed before the delete, and the cache is evicted only after the delete
	 * statement succeeds.
	 */
	public boolean deleteAndRemoveFromCache(ItemId itemId) {
		try (QueryExecutor executor = new QueryExecutor()) {
			executor.executeUpdate("delete from item where ITEMID ='" + escapeSqlLiteral(itemId.getItemId().trim()) + "'");
		} catch (SQLException e) {
			log.error("L65997 : Error when deleting item, message: {}", e.getMessage(), e);
			return false;
		}
		removeItemFromCache(itemId);
		return true;
	}

	private static String escapeSqlLiteral(String value) {
		// Backslashes are doubled, then escapeSql doubles single quotes. For example, O'B\x
		// becomes O''B\\x.
		return StringEscapeUtils.escapeSql(StringUtils.replace(value, "\\", "\\\\"));
	}

	/**
	 * Look for images that are sent from outside images and delete them.
	 * 
	 * @param itemId
	 *            of item being deleted
	 * 
	 */
	private void handleImagesFromImageAPI(ValidItemId itemId) {
		// Find image props
		List<ItemProperty> imageProps = new ArrayList<>();
		// Matches property names such as 200x100_3: digits, x, digits, an underscore and a one- or
		// two-digit index. String.matches requires the whole name to match.
		Pattern imagePattern = Pattern.compile("\\d+x\\d+_\\d{1,2}");
		for (ItemProperty prop : itemPropertyService.getProperties()) {
			if (prop.getName().matches(imagePattern.pattern())) {
				imageProps.add(prop);
			}
		}
		if (imageProps.size() > 0) {
			try {
				final Item item = getItem(itemId); // Preferably have a light weight call here in the future
				for (ItemProperty prop : imageProps) {
					String imageName = item.getItemPropertyString(prop.getId());
					// Only values containing "image_api", in any case, are treated as files to
					// delete.
					if (imageName != null && !imageName.isEmpty() && StringUtils.containsIgnoreCase(imageName, "image_api")) {
						// The value is resolved against the absolute images directory; a value
						// that normalizes outside it, such as ..\..\x, is skipped.
						Path imagesDir = Paths.get("images").toAbsolutePath().normalize();
						if (!imagesDir.resolve(FilenameUtils.separatorsToSystem(imageName)).normalize().startsWith(imagesDir)) {
							log.warn("W18341 : Image path is outside the images directory, file not deleted: {}", imageName);
							continue;
						}
						// A failed delete only logs a warning, and the remaining image properties
						// are still processed.
						if (!new File(FilenameUtils.separatorsToSystem("images\\" + imageName)).delete()) {
							log.warn("W18340 : Unable to delete file passed through image api during item delete, safe to ignore, leaves "
									+ "small file on disk, file: {}", FilenameUtils.separatorsToSystem("images\\" + imageName));
						}
					}
				}
			} catch (ItemNotExistException e) {
				// Only issue is risk of not deleting image.
				return;
			}
		}

	}

	@Override
	public List<String> supplementaryItemSearch(String itemId) {
		// Fetch item properties to search
		List<String> props = uiConfigurationService.getUiConfiguration(UiConfigurationEnum.SUPPLEMENTARY_ITEM_SEARCH).getValue();
		String[] propsArray = props.toArray(new String[props.size()]);

		String itemIdCopy = itemId;
		// The modified id is searched first, and the id as given is tried only when that search
		// finds nothing.
		itemId = itemIdModifier.getModifiedItemId(itemId);
		List<String> itemIds = itemDBManager.supplementaryItemSearch(propsArray, itemId);
		if (itemIds.isEmpty()) {
			itemIds = itemDBManager.supplementaryItemSearch(propsArray, itemIdCopy);
		}
		return itemIds;

	}

	@Override
	public RemoteItem getItemRemote(String itemId) {
		log.debug("D36138 : rmi : Inside PricerServer.getItem with ItemId {}", itemId);

		// A null or blank id returns null; a missing item or any other failure is rethrown as
		// RuntimeException with the original message.
		if (itemId == null || itemId.trim().equals("")) {
			return null;
		}
		RemoteItem item = new RemoteItem();
		try {
			final Item tmpItem = getItem(getValidItemId(itemId));
			Map<String, Object> props = new HashMap<>();
			for (Map.Entry<ItemPropertyName, ItemPropertyValue> entry : tmpItem.getItemProperties().entrySet()) {
				// Flattens the properties to name strings mapped to raw values for the remote
				// caller.
				props.put(entry.getKey().getName(), entry.getValue().getValue());
			}
			item.setItemProperties(new HashMap<>(props));
		} catch (ItemNotExistException e) {
			log.debug("D52181 : rmi : Item with ItemId {} does not exist.", itemId);
			throw new RuntimeException(e.getMessage());
		} catch (Exception e) {
			log.debug("D36139 : rmi : Exception Occured in PricerServer.getItem method with ItemId {}", itemId, e);
			throw new RuntimeException(e.getMessage());
		}

		return item;
	}

	@Override
	public List<RemoteItem> getItemDelayed(String itemId) {
		log.debug("D36298 : rmi : Inside PricerServer.getItem with ItemId {}", itemId);
		if (itemId == null || itemId.trim().equals("")) {
			return null;
		}
		try {
			// SIC resolution applies here too, so the delayed rows belong to the owning item.
			final Item item = getItem(getValidItemId(itemId));
			final List<RemoteItem> remoteItems = itemDBManager.getItemDelayed(item);
			return remoteItems;
		} catch (Exception e) {
			log.debug("D36299 : rmi : Exception Occurred in PricerServer.getItem method with ItemId {}", itemId, e);
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public Map<String, String> getPLInfo(String plBarcode) {
		final String itemId = itemDBManager.getItemIdLinkedToBarcode(plBarcode);
		Item item = null;
		try {
			// An unknown item is passed to getPLInfo as null rather than failing the call.
			item = getItem(new ValidItemId(itemId));
		} catch (ItemNotExistException e) {
			item = null;
		}
		return itemDBManager.getPLInfo(plBarcode, item);
	}

	@Override
	public List<Item> getItems(int start, int count) {
		if (start < 0) {
			throw new IllegalArgumentException("Start value must be 0 or greater!");
		}
		List<Item> items = null;
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM item WHERE 1 LIMIT ").append(start).append(", ").append(count).append(";");

		try {
			QueryExecutor queryExecutor = new QueryExecutor();
			items = queryExecutor.typedListQuery(query.toString(), new Item(), new ItemPopulator(itemPropertyService, this));
		} catch (SQLException e) {
			log.error("E80014 : doCheck: SQLException received" + e.getMessage(), e);
		}

		return items;
	}

	@Override
	public int getNumberOfLinkedItems() {
		QueryExecutor executor = new QueryExecutor();
		try {
			// Counts distinct linked item ids, excluding rows whose LINITEMIDREF is '-1'. It
			// returns 0 when the query fails.
			return executor.executeIntQuery("SELECT COUNT(DISTINCT LINITEMIDREF) FROM eclink WHERE LINITEMIDREF != '-1'");
		} catch (SQLException e) {
			log.error("E52147 : Count of linked items failed.", e);
		}
		return 0;
	}

	@Override
	public int getItemsCount() {
		return itemDBManager.getItemsCount();
	}

	@Override
	public List<RemoteItem> getLinkedItems(ESLBarcode barcode) throws UnknownDeviceTypeException, InvalidBarcodeException {
		ValidESLBarcode plBarcode = new ValidESLBarcode(barcode);
		// The device type is validated before any query, so an unknown type throws before the
		// database is touched.
		if (!validationService.validateDeviceType(plBarcode)) {
			throw new UnknownDeviceTypeException("Unknown Device Type: " + plBarcode.getPLId());
		}

		List<RemoteItem> remoteItems = new ArrayList<>();

		// Only visible links for this label are selected. With the left outer join, a link whose
		// item row is missing still yields a RemoteItem whose values are null.
		String query = "SELECT i.* FROM `eclink` l LEFT OUTER JOIN `item` i ON i.`ITEMID` = l.`LINITEMIDREF` WHERE l.`LINPLIDREF`=" + plBarcode.getPLId() + " AND l.VISIBLE=1";

		try (QueryExecutor executor = new QueryExecutor()) {
			ResultSet rs = executor.executeQuery(query);
			RemoteItem remoteItem;
			List<String> columnNames = executor.getColumnNames();

			while (rs.next()) {
				remoteItem = new RemoteItem();
				Map<String, Object> props = new HashMap<>();

				for (int i = 0; i < columnNames.size(); i++) {
					// Keys are the executor's column names, and values are read as strings by
					// 1-based column position.
					props.put(columnNames.get(i), rs.getString(i + 1));
				}
				remoteItem.setItemProperties(props);
				remoteItems.add(remoteItem);
			}
		} catch (SQLException e) {
			log.error("E80105 : SQL Error: {}", e.getMessage(), e);
		}

		return remoteItems;
	}
}
