/*
 * Element of PickList_5_0.items; actualItemIds is a list apart from itemId, and pickTime stays
 * null until set. The all-args constructor follows the six fields in order.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item of a pick list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PickListItem_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private int numberOfItems;
    private boolean allowReplacement;
    private String comment;
    private List<String> actualItemIds;
    private Date pickTime;
}
