/*
 * One entry of the getItemLinks result. The one-argument constructor sets only links, so itemId
 * stays null until its setter is called; @Data equals covers both fields.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The links of one requested item; the item id is set after the links are converted.
 */
@Data
@NoArgsConstructor
public class ItemESLLinkList_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private List<ItemESLLink_4_7> links;

    public ItemESLLinkList_4_7(List<ItemESLLink_4_7> links) {
        this.links = links;
    }
}
