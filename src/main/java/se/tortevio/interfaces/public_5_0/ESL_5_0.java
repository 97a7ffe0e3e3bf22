/*
 * Carries an ESL with its ItemOrder_5_0 positions, ESLRoamInfo_5_0 and PropertyValue_5_0
 * properties; every nested type is Serializable, so the whole object graph crosses RMI in one
 * piece.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * An ESL; filled by a property copy from ESL, enum values as their ids.
 */
@Data
public class ESL_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barcode;
    private String type;
    private int eslState;
    private int batteryState;
    /**
     * Each ItemOrder_5_0 here also carries link properties.
     */
    private List<ItemOrder_5_0> itemOrder;
    private boolean preLoaded;
    private ESLRoamInfo_5_0 roamInfo;
    private Date linkTime;
    private Date lastUpdateTime;
    private Date lastSuccessfulUpdate;
    private int configId;
    private List<PropertyValue_5_0> eslProperties;
}
