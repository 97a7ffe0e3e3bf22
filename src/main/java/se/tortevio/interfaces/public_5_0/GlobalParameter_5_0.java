/*
 * A single key-value pair; both strings start null and @Data equals compares both.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;

/**
 * A global parameter key and value.
 */
@Data
public class GlobalParameter_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;
}
