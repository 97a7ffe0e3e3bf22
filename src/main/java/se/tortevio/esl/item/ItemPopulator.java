/*
 * Builds one Item from the current row of a JDBC result set. Each column name is looked up as an
 * item property through the property service. DATETIME columns are read as a date and a time
 * joined by a space, and all other columns are read as strings. The first column supplies the item
 * id, whose SICs are then fetched from the item service. Any SQLException is logged and turns the
 * result into null.
 */
package se.tortevio.esl.item;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;

public class ItemPopulator implements QueryExecutor.Populator<Item>
{
    private static final Logger log = LogManager.getLogger(ItemPopulator.class);
    private final ItemPropertyServiceInternal itemPropertyService;
    private final ItemServiceInternal itemService;

    public ItemPopulator(ItemPropertyServiceInternal itemPropertyService, ItemServiceInternal itemService)
    {
        this.itemPropertyService = itemPropertyService;
        this.itemService = itemService;
    }

    @Override
    public Item populate(ResultSet resultSet)
    {
        try
        {
            // JDBC columns are 1-based, so every read below uses i + 1 while the loop index starts
            // at 0.
            int columns = resultSet.getMetaData().getColumnCount();
            Map<ItemPropertyId, ItemPropertyValue> properties = new HashMap<>();

            for (int i = 0; i < columns; i++)
            {
                String propertyName = resultSet.getMetaData().getColumnName(i + 1);
                ItemProperty property = itemPropertyService.getProperty(propertyName);
                // A column with no matching property is only logged, so the built Item simply
                // lacks that value.
                if (property == null) log.error("L52218 : Internal error. Column in item db table not defined as item property, col " + propertyName);
                else
                {
                    ItemPropertyId id = property.getId();
                    // A DATETIME column whose date is null or unreadable gets no map entry at all,
                    // rather than a null value.
                    if (id.getType().equals(ItemPropertyId.ItemPropertyType.DATETIME) && isDateValid(resultSet, i))
                    {
                        // Joins the toString forms of java.sql.Date and java.sql.Time, giving text
                        // of the form yyyy-mm-dd hh:mm:ss.
                        String value = resultSet.getDate(i + 1) + " " + resultSet.getTime(i + 1);
                        properties.put(id, new ItemPropertyValue(id, value));
                    }
                    else if (!id.getType().equals(ItemPropertyId.ItemPropertyType.DATETIME))
                    {
                        // getString may return null, and that null is stored as the property
                        // value.
                        String value = resultSet.getString(i + 1);
                        properties.put(id, new ItemPropertyValue(id, value));
                    }
                }
            }

            // The item id is taken from the first column, whatever property that column maps to.
            ItemId id = new ItemId(resultSet.getString(1));
            return new Item(id, properties, itemService.getAllSICs(id));
        }
        catch (SQLException e)
        {
            log.error("L52219 : Failed to populate Item : " + e.getMessage(), e);
            // Callers get null instead of an exception and must check for it.
            return null;
        }
    }

    // Checks whether the given column can be read as a date
    private static boolean isDateValid(ResultSet resultSet, int col)
    {
        try
        {
            // A null date and an SQLException are both reported as invalid.
            return resultSet.getDate(col + 1) != null;
        }
        catch (SQLException e)
        {
            return false;
        }
    }
}
