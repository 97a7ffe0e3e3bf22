/*
 * Pairs a barcode with the ids of its linked items.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label and the ids of the items linked to it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemESLLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private String barcode;
    /**
     * Empty by default with the no-argument constructor; the all-arguments constructor stores the
     * given list, even null.
     */
    private List<String> itemId = new ArrayList<>();
}
