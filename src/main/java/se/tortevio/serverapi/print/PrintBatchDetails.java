/*
 * Immutable serializable summary. Lombok builds a constructor taking the final fields in declared
 * order, from batchId to userID.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.PrintState;

/**
 * Summary of a stored print batch; model 0 means the requests use different models.
 */
@Data
public class PrintBatchDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int batchId;

    private final String batchName;

    private final Date batchDate;

    /**
     * To test for the mixed case, compare with new ConfigId(0) using equals, since ConfigId
     * equality is by number.
     */
    private final ConfigId modelId;

    private final int numberOfItems;

    private final PrintState printingStatus;

    private final String userID;
}
