/*
 * Extends CalibrationService with the internal calls: recording calibration times, checking
 * whether calibration is due, and expanding groups.
 */
package se.tortevio.plframetransmission;

import se.tortevio.plframetransmission.scheduling.TransmissionConduit;

public interface CalibrationServiceInternal extends CalibrationService {

    void recordCalibrationTime(TrxGroup trxGroup);
    
    boolean isCalibrationDue(TransmissionConduit transmissionConduit);
    
    TrxGroup expandGroup(TrxGroup trxGroup);
}
