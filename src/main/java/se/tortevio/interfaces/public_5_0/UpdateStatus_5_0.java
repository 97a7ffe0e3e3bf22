/*
 * Summarizes one processed update file for RMI clients. It records when processing started and
 * ended, counts of ESLs affected and OK and of item updates, and the item–ESL links in fail,
 * roaming, waiting for update and syntax fail state.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Status of an item update file; filled by a property copy, the ESL lists converted apart.
 */
@Data
public class UpdateStatus_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageFilename;
    private Date startProcessingDate;
    private Date endProcessingDate;
    /**
     * Primitive longs, so an instance built with the no-argument constructor reports 0 rather than
     * null for each count.
     */
    private long noOfESLsAffected;
    private long noOfOKESLs;
    private long noOfItemUpdates;
    private List<ItemESLLink_5_0> eslsInFailState;
    private List<ItemESLLink_5_0> eslsInRoaming;
    private List<ItemESLLink_5_0> eslsInWaitingForUpdate;
    private List<ItemESLLink_5_0> eslsInSyntaxFailState;
}
