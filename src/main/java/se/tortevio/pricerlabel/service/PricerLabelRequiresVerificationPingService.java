/*
 * Contract for marking labels as needing a verification ping, checking the mark and purging
 * expired marks.
 */
package se.tortevio.pricerlabel.service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public interface PricerLabelRequiresVerificationPingService {
    boolean isVerificationRequired(ValidESLBarcode validESLBarcode);

    void markVerificationRequired(ValidESLBarcode validESLBarcode);

    void deleteExpiredPings();
}
