/*
 * Declares a single query: whether a label's barcode and register hold an image of a given type.
 */
package se.tortevio.pricerlabel.service;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public interface PricerLabelImageService {

    boolean imageExists(ValidESLBarcode eslBarcode, int register, DmImageType imageType);
}
