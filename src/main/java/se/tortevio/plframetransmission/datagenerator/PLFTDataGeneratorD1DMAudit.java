/*
 * Builds the frame chain for an audit command and passes it to sendFrameChain. When the request
 * reports the DM feature for the label's barcode, a frame from
 * FrameCodecStaticFrameGen.fromRequest leads the chain. A frame built with the request's protocol
 * code is always added last.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.EslFeature;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorD1DMAudit extends PLFTDataGeneratorBase {

    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorD1DMAudit.class);

    public PLFTDataGeneratorD1DMAudit(PLFTRequest plftRequest) {
        super(plftRequest);
    }

    @Override
    public void generate() {
        LOGGER.debug("L65573 : Generating ir data for audit command for ESL: " + plftRequest.getBarcode());
        byte protocol = plftRequest.getProtocol().getProtocolCode();
        List<Frame> commandFrames = new ArrayList<>();
        // Without DM support the chain holds one frame, the protocol frame. With it, the chain
        // holds two, and the DM frame comes first.
        if(plftRequest.getRequest().hasFeature2(EslFeature.DM, plftRequest.getBarcode())) {
            commandFrames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        }

        commandFrames.add(FrameCodecStaticFrameGen.fromRequestWithProtocol(plftRequest, protocol));

        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), commandFrames);
    }

    @Override
    public boolean isChained() {
        return true;
    }

}
