/*
 * Declares the label image operations, keyed by barcode and display index, that the cached image
 * service implements: store, remove, mark as latest, read and flush.
 */
package se.tortevio.pricerlabel.service;

import java.awt.image.BufferedImage;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public interface PricerLabelImageServiceInternal extends PricerLabelImageService {
    void putImage(ValidESLBarcode validESLBarcode,
                         int dmIndex,
                         BufferedImage image);

    void removeImages(ValidESLBarcode validESLBarcode);

    /**
     * getImage returns an image only after this call has marked it latest.
     */
    void markAsLatest(ValidESLBarcode validESLBarcode,
                             int imageIndex);

    BufferedImage getImage(ValidESLBarcode validESLBarcode,
                                  int dmIndex);

    void flush();
}
