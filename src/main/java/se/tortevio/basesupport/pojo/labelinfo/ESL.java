/*
 * Holds a label's state, battery state, links, roam details, times and properties as a Lombok
 * bean.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.iteminfo.ItemOrder;

/**
 * A label with its state, links and properties. The property names are those of the public API
 * beans the values are copied to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESL implements Serializable {
    private static final long serialVersionUID = 1L;

    private String barcode;
    private String type;
    private ESLState eslState;
    private ESLBatteryState batteryState;
    /**
     * Empty by default only with the no-argument constructor; the all-arguments constructor stores
     * whatever list it is given, null included.
     */
    private List<ItemOrder> itemOrder = new ArrayList<>();
    private boolean preLoaded;
    private ESLRoamInfo roamInfo;
    private Date linkTime;
    private Date lastUpdateTime;
    private Date lastSuccessfulUpdate;
    private int configId;
    private List<PropertyValue> eslProperties = new ArrayList<>();

    /**
     * Returns the same field as the generated getEslState, under the shorter name.
     */
    public ESLState getState() {
        return eslState;
    }
}
