package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;

/**
 * Generates the LED frames for a DM ESL Device: the frame addressing the label followed by the LED
 * frame carrying the LED level of the request data.
 */
public class PLFTDataGeneratorDMLed extends PLFTDataGeneratorBase {

    private static final Logger logger = LogManager.getLogger(PLFTDataGeneratorDMLed.class);

    private final short ledFlags;

    /**
     * @param plftRequest the request, carrying {@link PLRequestTypeDataLED}
     * @param ledFlags    the label id the LED frame is addressed with
     */
    PLFTDataGeneratorDMLed(PLFTRequest plftRequest, short ledFlags) {
        super(plftRequest);
        this.ledFlags = ledFlags;
    }

    @Override
    public void generate() {
        PLRequestTypeDataLED ledData = plftRequest.getRequest().getCommandData(PLRequestTypeDataLED.class);
        logger.debug("L44711 : {} Generating DM Led frames with led level: {}", plftRequest.getBarcode(), ledData.getLedLevel());
        PLFTDataGeneratorUtil.sendFrameChain(plftRequest.getData(),
                buildLedFrames(plftRequest, ledFlags, ledData, plftRequest.getProtocol().getProtocolCode()));
    }

    /**
     * Builds the addressing frame and the LED frame, both for the given protocol code and linked
     * to the request. The LED frame carries ledFlags as its duration field and the LED level of
     * ledData.
     *
     * @return the frames of one chain, in sending order
     */
    public static List<Frame> buildLedFrames(PLFTRequest plftRequest, short ledFlags, PLRequestTypeDataLED ledData,
                                             byte protocolCode) {
        List<Frame> frames = new ArrayList<>();
        Frame primeFrame = FrameCodecStaticFrameGen.fromBarcode(plftRequest.getBarcode(), protocolCode);
        primeFrame.setRequest(plftRequest);
        frames.add(primeFrame);
        frames.add(createLedFrame(plftRequest, ledFlags, ledData, protocolCode));
        return frames;
    }

    static Frame createLedFrame(PLFTRequest plftRequest, short ledFlags, PLRequestTypeDataLED ledData, byte protocolCode) {
        Frame ledFrame = new Frame(PLFrameSpecification.buildBeepFrame(plftRequest.getBarcode(), protocolCode, ledFlags,
                ledData.getLedLevel(), true), FrameType.FLASH_LED_FRAME);
        ledFrame.setRequest(plftRequest);
        return ledFrame;
    }

    @Override
    public boolean isChained() {
        return true;
    }
}
