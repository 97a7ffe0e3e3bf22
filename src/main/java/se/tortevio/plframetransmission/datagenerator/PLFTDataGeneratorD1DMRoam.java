/*
 * Builds the frame chain for a roam command and sends it through sendFrameChain. An optional DM
 * frame from fromRequest leads the chain when the request reports the DM feature for the barcode.
 * A protocol-specific frame, retyped as a roam frame, always closes the chain. The flow matches
 * the audit generator except for that retyping.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.EslFeature;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorD1DMRoam extends PLFTDataGeneratorBase {

    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorD1DMRoam.class);

    public PLFTDataGeneratorD1DMRoam(PLFTRequest plftRequest) {
        super(plftRequest);
    }

    @Override
    public void generate() {
        LOGGER.debug("L65570 : {} Generating ir data for roam command", plftRequest.getBarcode());
        byte protocol = plftRequest.getProtocol().getProtocolCode();
        List<Frame> commandFrames = new ArrayList<>();
        // If the feature check fails, the chain is just the single roam frame.
        if(plftRequest.getRequest().hasFeature2(EslFeature.DM, plftRequest.getBarcode())) {
            commandFrames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        }

        Frame d1Frame = FrameCodecStaticFrameGen.fromRequestWithProtocol(plftRequest,protocol);
        // Only the protocol frame is retyped; the optional DM frame keeps whatever type
        // fromRequest gave it.
        d1Frame.setType(FrameType.ROAM_FRAME);
        commandFrames.add(d1Frame);

        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), commandFrames);
    }

    @Override
    public boolean isChained() {
        return true;
    }

}
