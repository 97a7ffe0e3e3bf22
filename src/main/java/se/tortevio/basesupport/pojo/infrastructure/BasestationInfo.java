/*
 * Serializable snapshot bean of base station values, filled by setters or by the all-arguments
 * constructor in field order. Its property names must match those of the public API beans for the
 * copy to carry every value across.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;

/**
 * A snapshot of a base station. The property names are those of the public API beans the values
 * are copied to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasestationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private BasestationAddress basestationAddress;
    private String hardwareId;
    private String softwareId;
    private BasestationState state;
    /**
     * failTime and infraHeavyTime are objects and may be null; enabled, numOfPorts and
     * supportedByLicense default to false, 0 and false.
     */
    private Date failTime;
    private Long infraHeavyTime;
    private boolean enabled;
    private String descriptionName;
    private String communicationType;
    private String alias;
    private int numOfPorts;
    private boolean supportedByLicense;
}
