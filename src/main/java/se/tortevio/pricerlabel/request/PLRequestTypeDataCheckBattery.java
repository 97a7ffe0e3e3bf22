/*
 * Battery check request data with no fields of its own, so all its instances are equal and share
 * hash code 1.
 */
package se.tortevio.pricerlabel.request;

public class PLRequestTypeDataCheckBattery extends PLRequestTypeDataMultiQuery {
    @Override
    public String toString() {
        return "PLRequestTypeDataCheckBattery()";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PLRequestTypeDataCheckBattery)) return false;
        final PLRequestTypeDataCheckBattery other = (PLRequestTypeDataCheckBattery) o;
        // canEqual lets a subclass that overrides it refuse equality, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof PLRequestTypeDataCheckBattery;
    }

    @Override
    public int hashCode() {
        int result = 1;
        return result;
    }
}
