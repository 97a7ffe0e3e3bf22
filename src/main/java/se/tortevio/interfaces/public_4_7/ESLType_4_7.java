/*
 * Listed under ESLModel_4_7.eslTypes; resolution and overlayResolution are Dimension_4_7 objects,
 * so check both for null before reading width or height. The all-args constructor follows field
 * order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An ESL type of a model; resolutions are null where the type has none.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLType_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int type;
    private String article;
    private String displayType;
    private Dimension_4_7 resolution;
    private Dimension_4_7 overlayResolution;
}
