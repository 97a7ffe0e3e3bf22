/*
 * Adds the label's state to a barcode and its item ids. Because equals, hashCode and toString
 * include the parent's fields, two statuses match only when barcode, items and state all do.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.globalenum.ESLState;

/**
 * A label, the items linked to it and the label's state.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ItemEslLinkStatus extends ItemESLLink {
    private static final long serialVersionUID = 1L;

    private ESLState state;

    public ItemEslLinkStatus(String barcode, List<String> itemId, ESLState state) {
        super(barcode, itemId);
        this.state = state;
    }
}
