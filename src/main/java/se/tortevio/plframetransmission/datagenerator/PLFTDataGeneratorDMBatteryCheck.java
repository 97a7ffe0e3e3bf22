/*
 * Builds a three-frame chain for a DM battery check and sends it through sendFrameChain. The chain
 * starts with the request frame from FrameCodecStaticFrameGen.fromRequest. It then holds two
 * provider frames from Utils.buildProviderFrame, one wrapping a BatOK source and one a BatNOK
 * source. Both provider frames are built with the same 0 and (byte) 0 arguments.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceBatNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceBatOK;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorDMBatteryCheck extends PLFTDataGeneratorBase {

    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorDMBatteryCheck.class);

    PLFTDataGeneratorDMBatteryCheck(PLFTRequest plftRequest)
    {
        super(plftRequest);
    }

    @Override
    public void generate() {
        List<Frame> commandFrames = new ArrayList<>();
        commandFrames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        // The OK provider frame is added before the NOK one, and that order is kept in the sent
        // chain.
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourceBatOK()));
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourceBatNOK()));

        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), commandFrames);
    }

    @Override
    public boolean isChained() {
        return true;
    }


}
