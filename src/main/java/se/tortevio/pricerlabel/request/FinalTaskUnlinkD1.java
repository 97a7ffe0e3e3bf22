/*
 * Final step of unlinking a D1 label. It runs the shared unlink step, records the label as
 * unlinked when the response was roaming, and deletes the label's D1 label and register rows. It
 * then updates the request's D1 checksum map from the frame states. The shared result is returned
 * unchanged, so these extra steps do not alter the reported state changes.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.ArrayList;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.d1.D1PLDBManager;

public class FinalTaskUnlinkD1 extends FinalTaskUnlink {

    public FinalTaskUnlinkD1(CommonServices commonServices) {
        super(commonServices);
    }

    /**
     * Walks every frame of the sent request. Frames with slot -1 are skipped, acknowledged frames
     * refresh their slot's checksum, and any other frame clears its slot's changed flag;
     * afterwards all changed flags are cleared.
     */
    private static void updateFrameStates(PLFTRequest plftRequest) {
        PLFTRequestData plftRequestData = (PLFTRequestData) PLFTRequestDataFactory.getData(plftRequest);
        ArrayList<Frame> frameList = plftRequestData.getAllFrames();
        PLRequestTypeDataD1ChecksumMap checksumMap = plftRequest.getExtension(PLRequestTypeDataD1ChecksumMap.class);
        for (Frame frame : frameList) {
            if (frame.getSlot() == -1) {
                continue;
            }
            if (FrameState.ACK_RECEIVED == frame.getState()) {
                checksumMap.refreshChecksum(frame.getSlot());
            } else {
                checksumMap.clearChangedFlag(frame.getSlot());
            }
        }

        checksumMap.clearAllChangedFlags();
    }

    @Override
    public PLRequestTaskResult finish(QueryExecutor qe, PLFTResponse response, PricerLabel label, CommandState commandState) throws SQLException {
        PLRequestTaskResult finalTaskUnlink = super.finish(qe, response, label, commandState);

        if(response.isRoaming()) {
            // The label's access code is kept with the unlinked row, which is keyed by the barcode
            // from the response.
            PLDBManager.getInstance().insertUnlinked(qe, response.getEslBarcode(), label.getAccessCode());
        }

        D1PLDBManager.getD1Instance().deleteLabel(qe, label.getBarcode());
        D1PLDBManager.getD1Instance().deleteRegisters(qe, label.getBarcode());

        // update the checksum map according to which frames were acknowledged
        updateFrameStates(response.getPlftRequest());

        return finalTaskUnlink;
    }


}
