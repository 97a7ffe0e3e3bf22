/*
 * Holds the list of item properties that goes into an export file and is read back out of one. The
 * all-arguments constructor keeps the given list, and the no-argument constructor leaves it null.
 */
package se.tortevio.basesupport.pojo.prc;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The item properties written to and read back from an item property export file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemPropertyExport implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ItemProperty> itemProperties;
}
