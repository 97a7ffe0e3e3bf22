/*
 * Serves item lookups and maintenance as the ItemProxy bean, mostly by handing calls on to the
 * item service and the item database manager. Startup runs in two steps. initialize loads the item
 * property configuration and sets up price change statistics. initializeFutureUpdates then starts
 * timed item updates. Linked items for a label are read directly from the link table through a
 * query executor.
 */
package se.tortevio.item;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

/**
 * Implementation of the {@link ItemProxy}.
 */
@Service("ItemProxy")
public class ItemProxyImpl implements ItemProxy {
	private static final Logger log = LogManager.getLogger(ItemProxyImpl.class);

    private final ItemPropertyServiceInternal itemPropertyService;
    private final ESLConfigurationServiceInternal configService;
    private final ItemServiceInternal itemService;
    private final ItemDBManager itemDBManager;

    @Autowired
    public ItemProxyImpl(ItemPropertyServiceInternal itemPropertyService, ESLConfigurationServiceInternal configService,
                         ItemServiceInternal itemService, ItemDBManager itemDBManager) {
        this.itemPropertyService = itemPropertyService;
        this.configService = configService;
        this.itemService = itemService;
        this.itemDBManager = itemDBManager;
    }

    /**
     * Get the singleton ItemProxy.
     * 
     * @return
     */
    static public ItemProxy getSingleton() {
        // Looks the bean up in the application context, so it only works once the context holds an
        // ItemProxy bean.
        return PricerApplicationContextHolder.getBean(ItemProxy.class);
    }

    /**
	 * Initialization of the API. This method is used by the server to
	 * load settings and cache data.
	 * 
	 * @throws InitializationException
	 */
	@Override
	public void initialize() throws InitializationException {
		// Constructing the statistics object always schedules the daily ESL history task, while
		// its scanning thread starts only when the price change statistic switch is on.
		itemPropertyService.readConfiguration();

		// starting scanning for price change statistics
		new PriceChangeStatisticsThread().runPriceChangeStatisticsThread();
	}

	/**
	 * Autostart future updates.
	 */
	@Override
	public void initializeFutureUpdates() throws InitializationException {
		itemService.initTimedUpdates();
	}


    @Override
    public boolean isItemPresent(ItemId itemId) {
        return itemService.itemExists(itemId);
    }

    @Override
    public int getItemIdLength() {
        return itemDBManager.getItemIdLength();
    }

    @Override
    public ResultCode deleteItem(ValidItemId itemId, boolean modiTRXMode) throws SQLException {
        return itemService.deleteItem(itemId, modiTRXMode);
    }

    @Override
    public String getNextFutureUpdateTime(ValidItemId itemId) {
        return itemDBManager.getNextFutureUpdateTime(itemId);
    }

    @Override
    public List<ItemLink> getLinkedItemsIncludingInvisible(ValidESLBarcode barcode) {
        List<ItemLink> linkedItemIds = new ArrayList<>();
        // Rows come back sorted by LINK_ORDER, and invisible links are kept with their VISIBLE
        // flag; the label id is placed directly into the SQL text.
        String query = "SELECT l.LINITEMIDREF, l.VISIBLE FROM `eclink` l WHERE l.`LINPLIDREF`=" + barcode.getPLId()
                + " ORDER BY LINK_ORDER";

        // try-with-resources closes the executor both on normal exit and when an SQL error is
        // thrown.
        try (QueryExecutor queryExecutor = new QueryExecutor()) {
            ResultSet rs = queryExecutor.executeQuery(query);

            while (rs.next()) {
                ValidItemId itemId = new ValidItemId(rs.getString("LINITEMIDREF"));
                linkedItemIds.add(new ItemLink(itemId, barcode, rs.getBoolean("VISIBLE")));
            }
        } catch (SQLException e) {
            // The error is logged, not thrown, so the caller receives the links read before the
            // failure, or an empty list if the query itself failed.
            log.error("E52303 : SQL Error: " + e.getMessage(), e);
        }

        return linkedItemIds;
    }
}
