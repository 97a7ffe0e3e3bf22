/*
 * Immutable value pairing a firmware version number with a hardware revision byte. @Value
 * generates getters, equals, hashCode and toString over both fields.
 */
package se.tortevio.esl.type;

import java.io.Serializable;

import lombok.Value;

/**
 * A firmware image's hardware revision and version, as named in the driver file. The hardware
 * revision is negative when it is not known.
 */
@Value
public class EslFirmwareVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int firmwareVersion;
    private final byte hardwareRevision;
}
