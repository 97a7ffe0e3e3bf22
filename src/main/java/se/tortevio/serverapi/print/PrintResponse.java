/*
 * Extends PrintRequest with the item name, print state and two times, so a stored row can sit in a
 * PrintBatch request list. Because callSuper is true, equality also compares the inherited request
 * fields.
 */
package se.tortevio.serverapi.print;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.PrintState;

/**
 * A stored print request with the item name and its print state and times.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PrintResponse extends PrintRequest {

    private static final long serialVersionUID = 1L;

    private String itemName;

    private PrintState printState;

    private Date lastPrintedTime;

    private Date createdTime;

    public PrintResponse(int requestId, ItemId itemId, ConfigId modelId, int numOfCopies, String itemName,
            PrintState printState, Date lastPrintedTime, Date createdTime) {
        // The superclass constructor sets only the item, model and copies.
        super(itemId, modelId, numOfCopies);
        // requestId belongs to the superclass and no constructor there takes it, so it is set
        // through the setter after super runs.
        setRequestId(requestId);
        this.itemName = itemName;
        this.printState = printState;
        this.lastPrintedTime = lastPrintedTime;
        this.createdTime = createdTime;
    }
}
