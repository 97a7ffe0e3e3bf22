/*
 * Serializable key and value pair with a no-argument constructor and one that takes Properties
 * entries.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A global parameter, a free key and value pair kept by the server for its clients.
 */
@Data
@NoArgsConstructor
public class GlobalParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    /**
     * Takes an entry of java.util.Properties, whose keys and values are strings.
     */
    public GlobalParameter(Object key, Object value) {
        // The casts let a null through, but throw ClassCastException for a non-String key or
        // value, which Properties can hold when put is used.
        this.key = (String) key;
        this.value = (String) value;
    }
}
