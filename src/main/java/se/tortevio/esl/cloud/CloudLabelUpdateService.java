/*
 * Single entry point for queuing one label's barcode for a later cloud update.
 */
package se.tortevio.esl.cloud;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public interface CloudLabelUpdateService {
    void addLabelForSubmission(ValidESLBarcode barcode);
}
