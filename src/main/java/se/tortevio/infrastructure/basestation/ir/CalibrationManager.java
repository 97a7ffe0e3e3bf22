/*
 * Keeps one eagerly created shared instance, plus a static helper that returns the frame from
 * PLFrameSpecification.buildBatokFrame called with 0L, 0x80 and false.
 */
package se.tortevio.infrastructure.basestation.ir;

import se.tortevio.pricerlabel.PLFrameSpecification;

public class CalibrationManager {

    private static CalibrationManager INSTANCE = new CalibrationManager();

    private CalibrationManager() {
        // Singleton
    }

    public static CalibrationManager getInstance() {
        return INSTANCE;
    }

    public static byte[] getCalibrationFrame() {
        return PLFrameSpecification.buildBatokFrame(0L, (byte) 0x80, false);
    }
}
