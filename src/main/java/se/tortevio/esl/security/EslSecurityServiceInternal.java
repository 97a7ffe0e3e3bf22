package se.tortevio.esl.security;

import java.util.Set;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

/**
 * Service used for internal server communication.
 */
public interface EslSecurityServiceInternal extends EslSecurityService {

	/**
	 * Request update of the labels' access codes.
	 * 
	 * @param forced
	 *            If true, the access code is sent as a forced update.
	 */
	void updateEslAccessCodes(boolean forced);

	/**
	 * Reset the given access codes. Sets the current used access code to 0.
	 * 
	 * All transmissions will be sent with the same priority.
	 * 
	 * @param barcodes
	 *            Barcodes to reset
	 * @param priority
	 *            Transmission priority
	 */
	void resetAccessCode(Set<ValidESLBarcode> barcodes, TransmissionPriority priority);
}
