/*
 * Builds a three-frame firmware check chain for a DM label and sends it through sendFrameChain.
 * The chain holds the request frame from fromRequest, followed by OK and NOK provider frames. Both
 * provider frames are built from the same firmware version given to the constructor.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceFWNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceFWOK;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorDMCheckFirmWare extends PLFTDataGeneratorBase {

    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorDMCheckFirmWare.class);
    /**
     * Passed unchanged, as an int, to both the OK and the NOK source.
     */
    private final int firmwareVersion;

    public PLFTDataGeneratorDMCheckFirmWare(PLFTRequest plftRequest, int firmwareVersion) {
        super(plftRequest);
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public void generate() {
        List<Frame> commandFrames = new ArrayList<>();
        commandFrames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        // The OK frame comes before the NOK frame, and both use the same 0 and (byte) 0 provider
        // arguments.
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourceFWOK(firmwareVersion)));
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourceFWNOK(firmwareVersion)));

        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), commandFrames);
    }

    @Override
    public boolean isChained() {
        return true;
    }
}
