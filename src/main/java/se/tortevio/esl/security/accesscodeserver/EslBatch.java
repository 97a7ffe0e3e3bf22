/*
 * Pairs a store uuid with barcodes, both final and set through the constructor Lombok generates.
 */
package se.tortevio.esl.security.accesscodeserver;

import java.util.List;

import lombok.Data;

/**
 * The labels of one store that access codes are asked for, locked or unlocked, by barcode.
 */
@Data
public class EslBatch {

    private final String storeUuid;

    private final List<String> barcodes;
}
