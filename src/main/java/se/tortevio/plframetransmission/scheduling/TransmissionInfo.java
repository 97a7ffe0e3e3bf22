/*
 * Pairs a transmission conduit with the time this object was created. Trx group and protocol come
 * from the conduit; only the creation date is held here.
 */
package se.tortevio.plframetransmission.scheduling;

import java.util.Date;

import se.tortevio.plframetransmission.TrxGroup;

public final class TransmissionInfo {

    private final TransmissionConduit conduit;
    /** Time when this transmission was created.  */
    private final Date created = new Date();

    /**
     * Package-private, so instances are built within the scheduling package; the creation time is
     * captured here at construction.
     */
    TransmissionInfo(TransmissionConduit conduit) {
        this.conduit = conduit;
    }

    public TrxGroup getTrxGroup() {
        return conduit.getTrxGroup();
    }

    @Override
    public String toString() {
        return "TrxGroup : " + conduit.getTrxGroup().toKeyString() + " Conduit : " + conduit.getProtocolSpecification() + " Protocolname: " + conduit.getProtocolSpecification();
    }

    public TransmissionConduit getConduit() {
        return conduit;
    }

    public Date getCreated() {
        return created;
    }
}
