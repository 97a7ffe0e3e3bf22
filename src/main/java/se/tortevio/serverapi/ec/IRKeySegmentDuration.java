/*
 * Immutable serializable int wrapper. Lombok supplies the constructor, the getter, equals and
 * hashCode, and no range is checked.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.Data;

/**
 * How long a segment IR key button shows its register.
 */
@Data
public class IRKeySegmentDuration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int duration;
}
