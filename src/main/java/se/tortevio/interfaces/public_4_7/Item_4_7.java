/*
 * Returned by getItem, getItems and getItemRange and sent to updateItems; itemProperties holds
 * PropertyValue_4_7 entries, each pairing a PropertyId_4_7 with a string value.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item id and its property values.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Item_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private List<PropertyValue_4_7> itemProperties;
}
