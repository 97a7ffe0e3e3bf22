/*
 * Holds a pick list and its PickListItem_5_0 entries; id is a Long and may be null, and status,
 * being an ordinal, changes meaning if the PickListStatus constants are reordered.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A pick list; the status is the PickListStatus ordinal.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PickList_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String orderNumber;
    private Date created;
    private Date changed;
    private Date pickUpTime;
    private int status;
    private String outputFileName;
    private List<PickListItem_5_0> items;
}
