/*
 * Mutable result bean, filled field by field after the no-arguments constructor. Lombok generates
 * the accessors except the four list setters written here, which copy their argument so later
 * changes to the caller's list do not reach this status.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;

/**
 * Outcome of one processed back office data file, as reported to the public APIs: its message
 * file, processing times, counts and the labels that are not yet OK. Not the same as
 * se.tortevio.esl.backoffice.UpdateStatus, which is the handle of an update still in the queue.
 * The label lists are never null.
 */
@Data
@NoArgsConstructor
public class UpdateStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageFilename;
    private Date startProcessingDate;
    private Date endProcessingDate;
    private long noOfESLsAffected;
    private long noOfOKESLs;
    private long noOfItemUpdates;
    /**
     * Starts empty, so a status with no labels in a given state hands out an empty list rather
     * than null; Lombok's getter returns this list itself, so changes made through it do reach
     * this status.
     */
    private List<ItemESLLink> eslsInFailState = new ArrayList<>();
    private List<ItemESLLink> eslsInWaitingForUpdate = new ArrayList<>();
    private List<ItemESLLink> eslsInRoaming = new ArrayList<>();
    private List<ItemESLLink> eslsInSyntaxFailState = new ArrayList<>();

    /**
     * Copies into a new ArrayList, which also turns a list of any ItemESLLink subtype into a
     * List<ItemESLLink>; a null argument throws NullPointerException, so the field never becomes
     * null.
     */
    public void setEslsInFailState(List<? extends ItemESLLink> eslsInFailState) {
        this.eslsInFailState = new ArrayList<>(eslsInFailState);
    }

    public void setEslsInWaitingForUpdate(List<? extends ItemESLLink> eslsInWaitingForUpdate) {
        this.eslsInWaitingForUpdate = new ArrayList<>(eslsInWaitingForUpdate);
    }

    public void setEslsInRoaming(List<? extends ItemESLLink> eslsInRoaming) {
        this.eslsInRoaming = new ArrayList<>(eslsInRoaming);
    }

    public void setEslsInSyntaxFailState(List<? extends ItemESLLink> eslsInSyntaxFailState) {
        this.eslsInSyntaxFailState = new ArrayList<>(eslsInSyntaxFailState);
    }
}
