/*
 * Pairs a linked item id with its position among a label's links and that link's property values,
 * as a plain Lombok bean.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;

/**
 * One item linked to a label, at its position among the label's links.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    private int position;
    private String itemId;
    private LinkProperties linkProperties;
}
