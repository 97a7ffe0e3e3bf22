/*
 * Pairs a PropertyId_5_0 with its value as text; the pair can cross RMI because PropertyId_5_0 is
 * itself Serializable.
 */
package se.tortevio.interfaces.public_5_0;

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
public class PropertyValue_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private PropertyId_5_0 id;
    private String value;
}
