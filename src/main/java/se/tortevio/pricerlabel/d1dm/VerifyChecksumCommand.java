/*
 * Base for checksum-verification commands, with a static rule that turns a response and two match
 * flags into a ChecksumState. The state is known only when exactly one flag matched and the reply
 * is an ACK. A match on the verification value can also trigger a forced label update.
 */
package se.tortevio.pricerlabel.d1dm;

import java.util.Optional;

import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.pricerlabel.service.PricerLabelServiceImpl;

public abstract class VerifyChecksumCommand extends AbstractCommand {

    protected VerifyChecksumCommand(PricerLabel pl, CommonServices services) {
        super(pl, services);
    }

    public static ChecksumState determineChecksumState(PLFTResponse response, boolean oldMatch, boolean verificationMatch, ValidESLBarcode barcode) {
        // For example, both flags true or both false gives UNKNOWN whatever the reply.
        if (oldMatch == verificationMatch) {
            // Both or neither matched, the state cannot be determined
            return ChecksumState.UNKNOWN;
        } else if (oldMatch && isAckResponse(response)) {
            return ChecksumState.OK;
        } else if (verificationMatch && isAckResponse(response)) {

            // Check if we should force update the ESL if checksum is not OK
            Optional<PLRequestTypeDataChecksum> checksumExtension = response.getPlftRequest().findExtension(PLRequestTypeDataChecksum.class);
            // A forced update happens only when the request carried a checksum extension asking
            // for it, and the result stays NOT_OK either way.
            if (checksumExtension.isPresent() && checksumExtension.get().isForceUpdateIfMismatch()) {
                PricerLabelServiceImpl.getInstance().forcedUpdate(barcode, response.getRequest().getPriority());
            }
            return ChecksumState.NOT_OK;
        } else {
            // One flag matched but the reply was roaming, so nothing is confirmed.
            return ChecksumState.UNKNOWN;
        }
    }

    /**
     * A non-roaming reply is taken as the label's ACK.
     */
    private static boolean isAckResponse(PLFTResponse response) {
        return !response.isRoaming();
    }
}
