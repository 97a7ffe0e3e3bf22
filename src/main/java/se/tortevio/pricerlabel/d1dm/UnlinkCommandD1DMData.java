package se.tortevio.pricerlabel.d1dm;

import java.util.List;

import lombok.Data;

import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;

/**
 * Roaming trx groups still to be asked during an unlink.
 */
@Data
public class UnlinkCommandD1DMData extends PLRequestTypeDataNoOp {

    /**
     * Shrinks as handleResponse removes the head. An empty list means every group has been asked.
     */
    private final List<TrxGroup> unlinkRoamingTrxGroups;
}
