/*
 * Holds a roaming label's roam level, sweep count, times and price status as a Lombok bean.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;

/**
 * Roaming details of a label in the ROAMING state. The property names are those of the public
 * API beans the values are copied to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLRoamInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private RoamLevel roamLevel;
    private int roamSweep;
    private Date timeEnterdRoaming;
    private Date lastUpdateTime;
    /**
     * Typed as ESLState, so it takes the same values as a label's own state.
     */
    private ESLState priceStatus;
}
