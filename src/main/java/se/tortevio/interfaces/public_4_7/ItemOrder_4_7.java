/*
 * Element of ESL_4_7.itemOrder; the all-args constructor takes position first, then itemId,
 * matching field order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item position on an ESL.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemOrder_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int position;
    private String itemId;
}
