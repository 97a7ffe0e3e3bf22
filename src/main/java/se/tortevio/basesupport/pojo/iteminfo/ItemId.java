/*
 * Holds an item id text exactly as a client gave it.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item id as a client gave it. It may be an item id or a SIC; ValidItemId holds the resolved
 * master id.
 */
@Data
@NoArgsConstructor
public class ItemId implements Serializable {
    private static final long serialVersionUID = 1L;

    private String itemId;

    public ItemId(String itemId) {
        // The check covers only this constructor; the no-argument constructor leaves the id null,
        // and the generated setter accepts null.
        if (itemId == null) {
            throw new IllegalArgumentException("Item id must not be null");
        }
        this.itemId = itemId;
    }
}
