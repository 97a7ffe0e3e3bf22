/*
 * Builds a three-frame hardware check chain for a DM label and passes it with the request's data
 * to sendFrameChain. The chain holds the request frame from fromRequest, then OK and NOK provider
 * frames. Both provider frames wrap the hardware version given to the constructor.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceHWNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceHWOK;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorDMCheckHardware extends PLFTDataGeneratorBase {

    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorDMCheckHardware.class);

    /**
     * Kept as a byte, so callers must narrow wider version values before constructing.
     */
    private final byte hardwareVersion;

    public PLFTDataGeneratorDMCheckHardware(PLFTRequest plftRequest, byte hardwareVersion) {
        super(plftRequest);
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public void generate() {
        List<Frame> commandFrames = new ArrayList<>();
        commandFrames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        // The OK frame precedes the NOK frame, and both share the same provider arguments and the
        // same version byte.
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourceHWOK(hardwareVersion)));
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourceHWNOK(hardwareVersion)));

        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), commandFrames);
    }

    @Override
    public boolean isChained() {
        return true;
    }
}
