package se.tortevio.pricerlabel.service.validation;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslFeature;

/**
 * The interface Pricer label validation service.
 */
public interface PricerLabelValidationService {
	/**
	 * is feature supported validate, if the {@link EslFeature} is supported on ESL represented by {@link ValidESLBarcode}
	 *  
	 * @param  barcode	       validated barcode
	 * @param  feature         feature to be validated
	 * @return true if supported else false
	 */
	boolean validate(ValidESLBarcode barcode, EslFeature feature);

	/**
	 * Is device supported validate, if the device type is supported
	 *
	 * @param  barcode       validated barcode
	 * @return true if supported else false
	 */
	boolean validateDeviceType(ValidESLBarcode barcode);

}
