/*
 * Nested in ESL_4_7 as roamInfo; the int fields start at 0 and the Date fields at null until set.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Roaming state of an ESL; filled by a property copy, the roam level through EnumConverter.
 */
@Data
public class ESLRoamInfo_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int roamLevel;
    private int roamSweep;
    private Date timeEnterdRoaming;
    private Date lastUpdateTime;
    private int priceStatus;
}
