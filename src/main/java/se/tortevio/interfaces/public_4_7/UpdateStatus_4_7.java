/*
 * Returned by the three update-status lookups of PricerPublicAPI_4_7. The counters are primitive
 * longs starting at 0; the four lists hold ItemESLLink_4_7 entries and stay null until their
 * setters are called.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Status of an item update file; filled by a property copy, the ESL lists converted apart.
 */
@Data
public class UpdateStatus_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageFilename;
    private Date startProcessingDate;
    private Date endProcessingDate;
    private long noOfESLsAffected;
    private long noOfOKESLs;
    private long noOfItemUpdates;
    private List<ItemESLLink_4_7> eslsInFailState;
    private List<ItemESLLink_4_7> eslsInRoaming;
    private List<ItemESLLink_4_7> eslsInWaitingForUpdate;
    private List<ItemESLLink_4_7> eslsInSyntaxFailState;
}
