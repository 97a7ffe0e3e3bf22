/*
 * A trx group made of one transceiver address on one basestation. Its ordering sorts first by
 * basestation and then by that address. A group can be built from the head of a ResponseInfoList,
 * taking the head's name as the basestation name and its carrier as the trx id.
 */
package se.tortevio.plframetransmission;

import java.util.Collections;
import java.util.HashSet;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.response.ResponseInfo;
import se.tortevio.plframetransmission.response.ResponseInfoList;

public class SingleTrxGroup extends TrxGroup implements Comparable<SingleTrxGroup> {
    public SingleTrxGroup(Basestation basestation, int trxId) {
        // The single address is wrapped in an unmodifiable set before it reaches the superclass
        // constructor.
        super(basestation, Collections.unmodifiableSet(new HashSet<>(Collections.singletonList(TransceiverAddress.createInstanceFromDB(trxId, 1)))));
    }
    
    @Override
    public int compareTo(SingleTrxGroup o) {
        // Basestations decide the order; the transceiver address only breaks ties between groups
        // on the same basestation.
        if (this.getBasestation().equals(o.getBasestation())) {
            // Compare TrxId:s
            return this.getTransceiverAddress().compareTo(o.getTransceiverAddress());
        } else {
            // Compare Basestation
            return this.getBasestation().compareTo(o.getBasestation());
        }
    }

    private TransceiverAddress getTransceiverAddress() {
        // This guards the single-address assumption behind compareTo; any other size throws
        // instead of comparing on an arbitrary element.
        if (this.transceiverAddresses.size() != 1) {
            throw new IllegalStateException("Expected only one trx in this trx group, but there are " + transceiverAddresses.size());
        } else {
            return this.transceiverAddresses.iterator().next();
        }
    }

    /**
     * Returns a SingleTrxGroup from a ResponseInfoList and sets the correct basestation. Will return null if the ResponseInfoList is empty!
     */
    public static SingleTrxGroup fromResponseInfoList(ResponseInfoList responseList) {
        ResponseInfo peekHead = responseList.peekHead();
        if (peekHead == null) {
            return null;
        }
        // The basestation is resolved by the head entry's name through the infrastructure service
        // taken from the application context.
        Basestation basestation = PricerApplicationContextHolder.getBean(InfrastructureServiceInternal.class).getBasestationByName(peekHead.getName());
        return new SingleTrxGroup(basestation, peekHead.getCarrier());
    }
}
