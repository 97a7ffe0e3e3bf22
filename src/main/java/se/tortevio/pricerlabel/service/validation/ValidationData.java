/*
 * Holds the input to runValidations, with Lombok generating accessors and a constructor for the
 * three final fields.
 */
package se.tortevio.pricerlabel.service.validation;

import java.util.EnumSet;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslFeature;

/**
 * Validation data for internal validation of barcode and features.
 */
@Data
@RequiredArgsConstructor
public class ValidationData {
	private final ValidESLBarcode barcode;
	private final EnumSet<ValidationOperations> validations;
	/**
	 * Read only when FEATURES is requested; null or empty means no features are required.
	 */
	private final EnumSet<EslFeature> validateFeatures;
}
