/*
 * Holds a label's PL id and roam level, taken either from a roam request's barcode and stage or
 * given directly.
 */
package se.tortevio.plframetransmission.roam;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;

@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class RoamState implements Comparable<RoamState>
{
    /**
     * Equality, hash code and ordering use only plid, so two states for the same PL id at
     * different levels are equal and compare as 0.
     */
    @EqualsAndHashCode.Include
    private final long plid;
    private final RoamLevel roamLevel;

    public RoamState(final PLFTRequestDataRoam plftRequestDataRoam)
    {
        plid = plftRequestDataRoam.getPlftRequest().getBarcode().getPLId();
        roamLevel = plftRequestDataRoam.getRoamStage().getRoamLevel();
    }

    @Override
    public int compareTo(RoamState o)
    {
        return Long.valueOf(plid).compareTo(o.plid);
    }

    @ConstructorProperties({ "plid", "roamLevel" })
    public RoamState(final long plid, final RoamLevel roamLevel)
    {
        this.plid = plid;
        this.roamLevel = roamLevel;
    }
}
