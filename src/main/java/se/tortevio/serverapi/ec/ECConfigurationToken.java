/*
 * Immutable serializable value. Lombok derives the one-argument constructor, the getter, equals
 * and hashCode from the final token.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.Data;

/**
 * Token handed to the client that holds the EasyConfig update token; it carries the id of that
 * hold.
 */
@Data
public class ECConfigurationToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long token;
}
