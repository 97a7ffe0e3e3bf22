/*
 * Exposes one operation to outside callers: marking calibration as required.
 */
package se.tortevio.plframetransmission;

public interface CalibrationService {

	void setCalibrationRequired();
}
