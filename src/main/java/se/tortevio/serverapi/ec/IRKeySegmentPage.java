/*
 * Immutable serializable int wrapper. Lombok supplies the constructor, the getter, equals and
 * hashCode, and the register is not range checked.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.Data;

/**
 * The segment register an IR key button shows.
 */
@Data
public class IRKeySegmentPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int register;
}
