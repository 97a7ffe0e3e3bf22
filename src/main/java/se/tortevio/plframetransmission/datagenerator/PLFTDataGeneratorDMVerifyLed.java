package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceAledOnNOk;
import se.tortevio.framecodec.dmdata.DMIRSourceAledOnOk;
import se.tortevio.framecodec.dmdata.DMIRSourceGenericNoData;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Generates the byte sequences to true or false led check for an ESL Device
 */
public class PLFTDataGeneratorDMVerifyLed extends PLFTDataGeneratorBase {

    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorDMVerifyLed.class);

    private final boolean flashing;

    /**
     * Creates a data generator for the ESL Device led check
     *
     * @param plftRequest the request
     * @param flashing    true if the led is expected to be on
     */
    public PLFTDataGeneratorDMVerifyLed(PLFTRequest plftRequest, boolean flashing) {
        super(plftRequest);
        this.flashing = flashing;
    }

    @Override
    public void generate() {
        logger.debug("L44710 : {} Generating data for Verify Led check for Led on: {}", plftRequest.getBarcode(),
                flashing);
        List<Frame> frames = new ArrayList<>();
        // The prime frame addressing the label must precede the provider frame.
        frames.add(FrameCodecStaticFrameGen.fromRequest(plftRequest));
        Frame frame;

        DMIRSourceGenericNoData data;
        // The expected LED state decides which check payload is sent: the on variant if true, the
        // off variant if false.
        if (flashing) {
            data = new DMIRSourceAledOnOk();
        } else {
            data = new DMIRSourceAledOnNOk();
        }
        frame = Utils.buildProviderFrame(plftRequest, 0, (byte) 0, data);
        frames.add(frame);

        // Replaces any frame chains already set on the request data.
        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(), frames);
    }

    @Override
    public boolean isChained() {
        return true;
    }
}
