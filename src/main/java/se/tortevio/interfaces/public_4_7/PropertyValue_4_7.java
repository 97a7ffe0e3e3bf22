/*
 * Used in Item_4_7, ESL_4_7 and LinkInformation_4_7 property lists; @Data equals compares the
 * nested PropertyId_4_7 and the value.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A property id and its value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyValue_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private PropertyId_4_7 id;
    private String value;
}
