/*
 * Immutable pair of link order and visibility. Lombok derives equality, hash code and text form
 * from both fields.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

@lombok.EqualsAndHashCode
@lombok.ToString
public class LinkParameters {

    /**
     * Boxed, so a link order may be absent (null).
     */
    private final Integer linkOrder;
    private final boolean visible;

    @ConstructorProperties({"linkOrder", "visible"})
    public LinkParameters(Integer linkOrder, boolean visible) {
        this.linkOrder = linkOrder;
        this.visible = visible;
    }

    public Integer getLinkOrder() {
        return linkOrder;
    }

    public boolean getVisible() {
        return visible;
    }
}
