package se.tortevio.item;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemProperty;

/**
 * Class to create an instance of Item from a resultset.
 * Each property that exists in the database is added to the map of properties.
 * Properties that are assumed to be internal in the DB will be listed here.
 * The rest will be added as ItemPropertyValue in Item.itemProperties.
 */
public class ItemCreator {

    private static final Logger log = LogManager.getLogger(ItemCreator.class);

	/**
	 * When calling this method, the current record in the resultset points at the row that will be mapped
	 * 
	 * @param resultSet
	 * @param columnNames a map with property name (String) and id (ItemProperty)
	 * @return a new instance of Item
	 * @throws SQLException if there is a discrepancy in the DB
	 */
	public static Item createItem(ResultSet resultSet, Map<String, ItemProperty> columnNames)
			throws SQLException {
		// Reads from the row the result set is currently on, so the caller must already have
		// called next().
		String itemId = resultSet.getString("ITEMID");
		Map<ItemPropertyName, ItemPropertyValue> properties = new LinkedHashMap<ItemPropertyName, ItemPropertyValue>();

		// Properties keep the iteration order of columnNames, preserved by the LinkedHashMap.
		// Every key must be a column of the result set, or getString throws.
		for (Map.Entry<String, ItemProperty> property : columnNames.entrySet()) {
            if (property.getKey().equals("PFI_UPDATE_TIME")) {
                continue;   // the update timestamp is not copied to the item
            }
			addToPropertyMap(resultSet.getString(property.getKey()), properties, property);
		}
		
		return new Item(new ItemId(itemId), properties, null);
	}

	private static void addToPropertyMap(String value,
			Map<ItemPropertyName, ItemPropertyValue> properties,
			Map.Entry<String, ItemProperty> property) throws SQLException {
		ItemPropertyValue propertyValue = new ItemPropertyValue(new ItemPropertyName(property.getKey()),
				property.getValue().getNumber(), value);
		// A duplicate name replaces the earlier value.
		properties.put(propertyValue.getName(), propertyValue);
	}


}
