/*
 * Read by getGlobalParameters; written by setGlobalParameter or setGlobalParameters, both taking
 * this type.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;

/**
 * A global parameter key and value.
 */
@Data
public class GlobalParameter_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;
}
