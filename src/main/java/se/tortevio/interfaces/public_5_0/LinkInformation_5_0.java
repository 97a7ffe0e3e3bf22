/*
 * Optional link settings; all scalars are wrapper types, so each may be left null, and
 * eslProperties and homeSubcellId start null too.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * What a link call sets on the linked ESL.
 */
@Data
public class LinkInformation_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer modelId;
    private String modelName;
    private Boolean itemMustExist;
    private Boolean allowMovingPL;
    private Integer position;
    private Boolean visible;
    private List<PropertyValue_5_0> eslProperties;
    private String homeSubcellId;
}
