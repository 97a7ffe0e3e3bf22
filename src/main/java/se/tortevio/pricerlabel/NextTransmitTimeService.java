/*
 * Keeps the earliest time, in epoch milliseconds, at which each label may be transmitted to next.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public interface NextTransmitTimeService {
    long getNextTransmitTime(ValidESLBarcode barcode);

    void setNextTransmitTime(ValidESLBarcode barcode, long time);
}
