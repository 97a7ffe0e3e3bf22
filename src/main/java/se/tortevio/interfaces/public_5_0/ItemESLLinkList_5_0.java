/*
 * Groups ItemESLLink_5_0 entries under an item id; the links constructor leaves itemId null, so
 * setItemId must be called to fill it before the object is sent.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The links of one requested item; the item id is set after the links are converted.
 */
@Data
@NoArgsConstructor
public class ItemESLLinkList_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private List<ItemESLLink_5_0> links;

    public ItemESLLinkList_5_0(List<ItemESLLink_5_0> links) {
        this.links = links;
    }
}
