/*
 * Checks how Item resolves properties. A value stored under a full ItemPropertyId is found by
 * ItemPropertyName alone. An item built from a list of values takes its id and valid-from date
 * from the ITEMID and VALID_FROM entries.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.DateUtil;

public class ItemTest {

    @Test
    public void propertyStoredUnderItsDefinitionIsFoundByName() {
        ItemPropertyId price = new ItemPropertyId(5, 7, "PRICE", ItemPropertyId.ItemPropertySourceType.ITEM, 1, 10,
                ItemPropertyId.ItemPropertyType.PRICE, "Price", "", 0);
        Map<ItemPropertyId, ItemPropertyValue> properties = new HashMap<>();
        properties.put(price, new ItemPropertyValue(price, "12.50"));
        // The item holds the value under the full ItemPropertyId built above.
        Item item = new Item(new ItemId("42"), properties, null);

        // The lookup passes only a name, yet finds the value stored under the full id, and the
        // value carries that id's 7 as its number.
        ItemPropertyValue value = item.getItemProperty(new ItemPropertyName("PRICE"));
        assertEquals("12.50", value.getValue());
        assertEquals(Integer.valueOf(7), value.getNumber());
        // An unknown name yields null rather than an exception.
        assertNull(item.getItemPropertyString(new ItemPropertyName("OTHER")));
    }

    @Test
    public void itemBuiltFromValuesTakesIdAndValidFromFromThem() throws Exception {
        // The VALID_FROM text has a trailing .0 fraction, yet it must parse to the same Date as
        // the pattern without it, as the assertion below checks.
        Item item = new Item(Arrays.asList(
                new ItemPropertyValue(new ItemPropertyName(SystemDefinedItemProperty.ITEMID.getName()), "42"),
                new ItemPropertyValue(new ItemPropertyName(SystemDefinedItemProperty.VALID_FROM.getName()), "2026-12-14 08:30:00.0")));
        assertEquals("42", item.getItemId().getItemId());
        assertEquals(DateUtil.getDateFromString("2026-12-14 08:30:00", DateUtil.DATETIME_PATTERN), item.getValidFrom());
    }
}
