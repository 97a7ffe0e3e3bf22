/*
 * Element of ESL_5_0.itemOrder; the all-args constructor takes position, itemId and linkProperties
 * in that order, and linkProperties holds PropertyValue_5_0 entries.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item position on an ESL and its link properties.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemOrder_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int position;
    private String itemId;
    private List<PropertyValue_5_0> linkProperties;
}
