/*
 * Returned in a list by getAllBasestations; @Data gives the setters a property copy needs, plus
 * field-wise equals, hashCode and toString.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * A base station as the public API shows it; filled by a property copy from BasestationInfo.
 */
@Data
public class BaseStationInfo_4_7 implements Serializable {

    /**
     * Serialization compares this id on both ends; with it fixed, a field one side lacks arrives
     * as its default value.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String basestationAddress;
    private String hardwareId;
    private String softwareId;
    private String state;
    private Date failTime;
    private Long infraHeavyTime;
    private boolean enabled;
    private String descriptionName;
    private String communicationType;
    private String alias;
    private int numOfPorts;
    private boolean supportedByLicense;
}
