/*
 * Builds a three-frame chain that checks whether a DM label supports a feature, then sends it
 * through sendFrameChain. The chain holds the request frame from fromRequest, then OK and NOK
 * provider frames. Both provider frames carry the same two feature bytes, computed once in the
 * constructor.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.EslFeature;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceCheckEslFeatureNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceCheckEslFeatureOK;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorDMCheckEslFeature extends PLFTDataGeneratorBase {

    private static final Logger LOGGER = LogManager.getLogger(PLFTDataGeneratorDMCheckEslFeature.class);

    /**
     * Two bytes: the low 16 bits of the feature number, most significant byte first.
     */
    private final byte[] featureBytes;

    public PLFTDataGeneratorDMCheckEslFeature(PLFTRequest request, EslFeature feature) {
        super(request);
        // ByteBuffer writes the int big-endian, and bytes 2 to 3 are kept. For example, 0x1234
        // becomes 00 00 12 34, then {0x12, 0x34}. The upper 16 bits are dropped, so 0x00011234
        // gives the same bytes.
        featureBytes = Arrays.copyOfRange(ByteBuffer.allocate(4).putInt(feature.getFeatureNumber()).array(), 2, 4);
    }

    @Override
    public void generate() {
        List<Frame> commandFrames = new ArrayList<>();
        // The request frame leads the chain, followed by the OK and then the NOK provider frame.
        commandFrames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourceCheckEslFeatureOK(featureBytes)));
        commandFrames.add(Utils.buildProviderFrame(plftRequest, 0, (byte) 0, new DMIRSourceCheckEslFeatureNOK(featureBytes)));

        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), commandFrames);
    }

    @Override
    public boolean isChained() {
        return true;
    }

}
