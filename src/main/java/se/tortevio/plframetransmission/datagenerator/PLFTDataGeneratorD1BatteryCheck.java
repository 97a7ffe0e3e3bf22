/*
 * Builds a two-frame chain for a D1 battery check and hands it, with the request's data, to
 * PLFTDataGeneratorUtil.sendFrameChain. The first frame comes from buildBatokFrame and the second
 * from buildLobatFrame. Both are addressed by the label's PL id and the request protocol's code.
 * The chain order is fixed by the order in which the frames are added.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLFrameSpecification;

public class PLFTDataGeneratorD1BatteryCheck extends PLFTDataGeneratorBase {

    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorD1BatteryCheck.class);

    /**
     * Package-private, so only classes in this package can create this generator.
     */
    PLFTDataGeneratorD1BatteryCheck(PLFTRequest plftRequest)
    {
        super(plftRequest);
    }

    @Override
    public void generate() {
        List<Frame> commandFrames = new ArrayList<>();
        // The battery frame must be added before the response frame, because the list order is the
        // order the chain is sent in.
        commandFrames.add(new Frame(buildBatteryFrame(plftRequest)));
        commandFrames.add(new Frame(buildBatteryResponseFrame(plftRequest)));

        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), commandFrames);
    }

    @Override
    public boolean isChained() {
        return true;
    }


    private static byte[] buildBatteryFrame(PLFTRequest request) {
        return PLFrameSpecification.buildBatokFrame(
                request.getBarcode().getPLId(), request.getProtocol().getProtocolCode(), true);
    }

    private static byte[] buildBatteryResponseFrame(PLFTRequest request) {
        return PLFrameSpecification.buildLobatFrame(
                request.getBarcode().getPLId(), request.getProtocol().getProtocolCode());
    }
}
