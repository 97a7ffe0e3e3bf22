/*
 * Builds an ESLView for the label identified by the given barcode.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.eslconfig.configpojo.ESLView;

public interface OffViewFactory {
    ESLView createView(ValidESLBarcode barcode);
}
