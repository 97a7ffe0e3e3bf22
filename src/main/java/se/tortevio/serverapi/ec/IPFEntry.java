/*
 * Serializable name and default flag with Lombok accessors. The one-default rule is not checked
 * here. For the isDefault field, Lombok names the accessors isDefault() and setDefault(boolean).
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named IPF of the ESL configuration; exactly one entry is the default.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IPFEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private boolean isDefault;
}
