/*
 * Carries the optional settings of a link request: model, trx group, position, visibility, label
 * properties and timeout.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.serverapi.LinkTrxGroup;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Options of a link. A null value takes the server's default.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private ConfigId modelId;
    private String modelName;
    private LinkTrxGroup linkTrxGroup;
    /**
     * These are boxed types so that null can mean "not given", which a primitive could not
     * express.
     */
    private Boolean itemMustExist;
    private Boolean allowMovingPL;
    private Integer position;
    private Boolean visible;
    private List<PropertyValue> eslProperties;
    private Integer timeout;
}
