/*
 * Extends ItemId with the SIC the id was given as, keeping the master id in the inherited field.
 */
package se.tortevio.basesupport.pojo.iteminfo;

/**
 * An item id resolved to the master item id. When the id was given as a SIC, the SIC is kept
 * beside the master id. Two ids are equal when their master ids are.
 */
public class ValidItemId extends ItemId {
    private static final long serialVersionUID = 1L;

    /**
     * Equality is inherited from ItemId and compares only the id text, so the SIC plays no part in
     * it.
     */
    private final String sic;

    public ValidItemId(String masterId) {
        this(masterId, null);
    }

    public ValidItemId(ItemId itemId) {
        // An ItemId built with no arguments has a null id, which the ItemId constructor rejects
        // with IllegalArgumentException.
        this(itemId.getItemId());
    }

    public ValidItemId(String masterId, String sic) {
        super(masterId);
        this.sic = sic;
    }

    public String getMasterId() {
        return getItemId();
    }

    public String getSic() {
        return sic;
    }

    @Override
    public String toString() {
        return getItemId();
    }
}
