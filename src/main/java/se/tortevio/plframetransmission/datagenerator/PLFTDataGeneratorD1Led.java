/*
 * Builds a single LED flash frame for a D1 label and queues it as a one-frame chain. generate()
 * reads the LED command data from the request and calls sendLedFrames. sendLedFrames builds the
 * frame with createLedFrame, ties it to the request and adds it through PLFTRequestData.addFrames.
 * Both helpers are static, so other generators can reuse them with their own request and LED
 * index.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;

public class PLFTDataGeneratorD1Led extends PLFTDataGeneratorBase {

    /**
     * The LED to flash, fixed at construction and passed unchanged into the beep frame.
     */
    private final int ledIndex;

    PLFTDataGeneratorD1Led(PLFTRequest plftRequest, int ledIndex)
    {
        super(plftRequest);
        this.ledIndex = ledIndex;
    }

    @Override
    public void generate() {
        PLRequestTypeDataLED ledData = plftRequest.getRequest().getCommandData(PLRequestTypeDataLED.class);
        // A fresh FrameChainList is created for each call, so no chain state carries over between
        // generate() calls.
        sendLedFrames(plftRequest, ledIndex, ledData, new FrameChainList());
    }

    public static void sendLedFrames(PLFTRequest plftRequest, int ledIndex, PLRequestTypeDataLED ledData, FrameChainList result) {
        Frame ledFrame = createLedFrame(plftRequest, ledIndex, ledData );
        // createLedFrame does not link the frame to its request; this call does. Callers that use
        // createLedFrame directly get a frame without that link.
        ledFrame.setRequest(plftRequest);
        List<Frame> frameList = new ArrayList<>();
        frameList.add(ledFrame);
        // The request data comes from PLFTRequestDataFactory and is cast to PLFTRequestData. The
        // protocol mask is passed along so addFrames can apply it to the chain.
        PLFTRequestData.addFrames((PLFTRequestData) PLFTRequestDataFactory.getData(plftRequest), result, frameList, plftRequest.getProtocol().getProtocolMask());
    }

    public static Frame createLedFrame(PLFTRequest plftRequest, int ledIndex, PLRequestTypeDataLED ledData ) {
        // The LED level is narrowed to short before use, and the frame is addressed by the full
        // barcode rather than the PL id.
        byte ledFlashCmd[] = PLFrameSpecification.buildBeepFrame(
                plftRequest.getBarcode(), plftRequest.getProtocol().getProtocolCode(),
                ledIndex, (short) ledData.getLedLevel(), true);

        // The frame is tagged FLASH_LED_FRAME, unlike createLedFrame's callers' other frames,
        // which are built without a type.
        return new Frame(ledFlashCmd, FrameType.FLASH_LED_FRAME);
    }


    @Override
    public boolean isChained() {
        return true;
    }
}
