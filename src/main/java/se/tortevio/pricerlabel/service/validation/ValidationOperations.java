package se.tortevio.pricerlabel.service.validation;

/**
 * Validaion operation enum.
 * Lists all posible validation opperations.
 */
public enum ValidationOperations {
	/**
	 * Each constant selects one check in runValidations. Only the checks whose constants are in
	 * the requested set run.
	 */
	VALID_DEVICE_TYPE,
	LINK,
	FEATURES
}
