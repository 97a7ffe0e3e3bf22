/*
 * Immutable value tying one item to one label barcode under a config id, with a link order and a
 * visibility flag. Lombok generates the getters.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.serverapi.ec.ConfigId;

@lombok.Getter
public class Link {
    private final ValidItemId itemId;
    private final ConfigId configId;
    private final ValidESLBarcode barcode;
    private final int linkOrder;
    private final boolean visible;

    public Link(ValidESLBarcode barcode, ValidItemId itemId, ConfigId configId, int linkOrder, boolean visible) {
        this.barcode = barcode;
        this.itemId = itemId;
        this.configId = configId;
        this.linkOrder = linkOrder;
        this.visible = visible;
    }

    @Override
    public String toString() {
        // The config id is left out of this text form.
        return "Link(validItemId=" + getItemId() + ", barcode=" + getBarcode() + ", linkOrder=" + getLinkOrder() + ", visible=" + isVisible() + ")";
    }
}
