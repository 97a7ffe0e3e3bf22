package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.Data;

/**
 * A named IPF of the ESL configuration; exactly one entry is the default.
 */
@Data
public class IPFEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final boolean isDefault;
}
