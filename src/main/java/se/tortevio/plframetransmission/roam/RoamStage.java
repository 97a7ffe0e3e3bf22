package se.tortevio.plframetransmission.roam;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;

@Data
public class RoamStage implements Serializable
{

    private RoamLevel roamLevel = RoamLevel.FAST;
    private int roamSweep = 1;
    private Timestamp enteredRoaming = null;

    public RoamStage(RoamLevel roamLevel, int roamSweep, Timestamp enteredRoaming)
    {
        this.roamLevel = roamLevel;
        this.roamSweep = roamSweep;
        this.enteredRoaming = enteredRoaming;
    }

    /**
     * This method promotes a frame to a later stadium of roaming. The level is updated
     * and the sweep is reset to 1
     */
    public void promoteLevel()
    {
        // SLOW is terminal. Promoting a SLOW stage changes nothing and does not reset the sweep.
        if (roamLevel == RoamLevel.FAST || roamLevel == RoamLevel.NORMAL)
        {
            if (roamLevel == RoamLevel.FAST)
            {
                roamLevel = RoamLevel.NORMAL;
            }
            else if (roamLevel == RoamLevel.NORMAL)
            {
                roamLevel = RoamLevel.SLOW;
            }
            roamSweep = 1;
        }
    }

    /**
     * This method advances a frame to the next roaming step. It will either
     * increment the sweep, or promote a level.
     */
    public void advance()
    {
        // Example: with fastSweeps = 3, FAST goes through sweeps 1, 2 and 3, then becomes NORMAL
        // sweep 1. SLOW only counts sweeps up.
        if (getRoamLevel() == RoamLevel.FAST)
        {
            if (roamSweep < RoamingConfigInfo
                                .getInstance()
                                .getFastSweeps())
            {
                incrementSweep();
            }
            else
            {
                promoteLevel();
            }
        }
        else if (getRoamLevel() == RoamLevel.NORMAL)
        {
            if (roamSweep < RoamingConfigInfo
                                .getInstance()
                                .getNormalSweeps())
            {
                incrementSweep();
            }
            else
            {
                promoteLevel();
            }
        }
        else if (getRoamLevel() == RoamLevel.SLOW)
        {
            incrementSweep();
        }
    }

    /**
     * Increments the sweep of PLFT
     */
    public void incrementSweep()
    {
        // No upper bound is applied here.
        roamSweep++;
    }

    /**
     * Tells if the found data is part of a FAST roam or not
     *
     * @return true if fast, else false
     */
    public boolean isFast()
    {
        return roamLevel == RoamLevel.FAST;
    }

}
