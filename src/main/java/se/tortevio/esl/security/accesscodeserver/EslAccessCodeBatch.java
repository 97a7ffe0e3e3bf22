/*
 * Pairs a store uuid with its access code entities, both final and set through the constructor
 * Lombok generates.
 */
package se.tortevio.esl.security.accesscodeserver;

import java.util.List;

import lombok.Data;

import se.tortevio.jpa.entity.EslAccessCode;

/**
 * The released access codes of one store, handed back to the access code server.
 */
@Data
public class EslAccessCodeBatch {

    private final String storeUuid;

    private final List<EslAccessCode> accessCodes;
}
