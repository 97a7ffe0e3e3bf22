/*
 * Used inside PropertyValue_4_7 and listed by getAllEslPropertyIds and getAllItemPropertyIds;
 * number is an Integer, so it may be null.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A property name and number.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyId_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer number;
}
