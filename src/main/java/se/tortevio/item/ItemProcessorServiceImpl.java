/*
 * Passes items to an ItemCallback, either from a list the caller supplies or by reading every row
 * of the item table inside a transaction. processAllItems opens the transaction and reaches the
 * raw JDBC connection through the Hibernate session. It maps each result column to a configured
 * item property and builds one Item per row. Each item goes to the callback with a running number
 * that starts at 1. A ProcessedItems counter, shared between the row loop and processAllItems,
 * carries the final count back, and the transaction is ended whether or not processing failed.
 */
package se.tortevio.item;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.TransactionBaseImpl;

@Service("ItemProcessorService")
public class ItemProcessorServiceImpl extends TransactionBaseImpl implements ItemProcessorService {

    private static final Logger log = LogManager.getLogger(ItemProcessorServiceImpl.class);

    private ItemPropertyServiceInternal itemPropertyService;


	@Autowired
    public ItemProcessorServiceImpl(ItemPropertyServiceInternal itemPropertyService) {
        this.itemPropertyService = itemPropertyService;
    }

    /**
     * Mutable counter shared with the lambda in startTransaction, because a lambda cannot reassign
     * a captured local int.
     */
    @Data
    @SuppressWarnings("unused")
    private class ProcessedItems {
        private int items = 0;

        /**
         * Pre-increments, so the first item gets number 1 and the value after the loop equals the
         * number of items handed to the callback.
         */
        int increment() {
            return ++items;
        }
    }

    @Override
    public int processAllItems(ItemCallback itemCallback) throws ItemException {
        ProcessedItems processedItems = new ProcessedItems();

        try {
            startTransaction(itemCallback, processedItems);
        }
        catch (Exception e) {
            // Any failure in the query, item creation or callback is wrapped here, so a count is
            // returned only when every row was processed.
            throw new ItemException("Failed to process items.", e);
        }
        finally {
            // No commit is made here; the transaction is only ended.
            endTransaction();
        }

        return processedItems.items;
    }

    private void startTransaction(ItemCallback itemCallback, ProcessedItems processedItems) {
        requireTransaction();

        Session session = getEntityManager().unwrap(Session.class);
        // doWork lends the session's JDBC connection; only the statement and result set are closed
        // here, not the connection.
        session.doWork(connection -> {
            Statement statement = null;
            ResultSet resultSet = null;

            try {
                statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // A forward-only, read-only statement with fetch size Integer.MIN_VALUE is the
                // form MySQL's JDBC driver takes as a request to stream rows one by one instead of
                // holding the whole table in memory.
                statement.setFetchSize(Integer.MIN_VALUE);
                resultSet = statement.executeQuery("SELECT * FROM item");

                ResultSetMetaData metaData = resultSet.getMetaData();
                Map<String, ItemProperty> itemPropertyList = new LinkedHashMap<>();
                // JDBC column indexes start at 1, hence i + 1; the LinkedHashMap keeps column
                // order, and columns with no property are logged and left out.
                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    String columnName = metaData.getColumnName(i + 1);
                    ItemProperty itemProperty = itemPropertyService.getProperty(columnName);
                    if (itemProperty == null) {
                        log.error("L52190 : Internal error. A column in the item db table is not defined as an item property, column: " + columnName);
                    } else {
                        itemPropertyList.put(columnName, itemProperty);
                    }
                }

                while (resultSet.next()) {
                    Item item = ItemCreator.createItem(resultSet, itemPropertyList);

                    itemCallback.processItem(item, processedItems.increment());
                }
            }
            finally {
                closeStatementAndResultSet(statement, resultSet);
            }
        });
    }

    /**
     * Closes the result set before its statement and swallows close errors, so neither close hides
     * an earlier exception or skips the other; null means that object was never created.
     */
    private void closeStatementAndResultSet(Statement statement, ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            }
            catch (SQLException e) {
            }
        }

        if (statement != null) {
            try {
                statement.close();
            }
            catch (SQLException e) {
            }
        }
    }

    /**
     * Numbers items from 1 in list order, as processAllItems does, without touching the database;
     * an empty list makes no callback calls.
     */
    @Override
    public void processItems(List<Item> items, ItemCallback itemCallback) {
        int i = 0;
        for(Item item : items){
            i++;
            itemCallback.processItem(item,i);
        }
	}
}
