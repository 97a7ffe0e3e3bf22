/*
 * Sends an LED keep-alive setup to a D1 label as one or two frame chains. The first chain is a
 * barcode LED frame that carries keepAliveValue and the request's addToKeepAlive flag. When that
 * flag is false, a second chain follows; it holds an LED frame built by
 * PLFTDataGeneratorD1Led.createLedFrame. All chains go through PLFTRequestData.addFrameChains with
 * the request's protocol mask.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.eslconfig.configpojo.LedInformation;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;

public class PLFTDataGeneratorD1LedKeepAliveSetup extends PLFTDataGeneratorBase
        implements LedInformation {
    private final short keepAliveValue;

    public PLFTDataGeneratorD1LedKeepAliveSetup(PLFTRequest plftRequest,
            short keepAliveValue) {
        super(plftRequest);
        this.keepAliveValue = keepAliveValue;
    }

    @Override
    public void generate() {
        PLRequestTypeDataLEDKeepAliveSetup ledData = plftRequest.getRequest()
                .getCommandData(PLRequestTypeDataLEDKeepAliveSetup.class);

        byte[] ledKeepAliveCmd = PLFrameSpecification.buildBarcodeLedFrame(
                plftRequest.getBarcode(), plftRequest.getProtocol().getProtocolCode(),
                keepAliveValue, ledData.isAddToKeepAlive(), true);
        // Built without a frame type, unlike the LED frame from createLedFrame, which is tagged
        // FLASH_LED_FRAME.
        Frame ledFrame = new Frame(ledKeepAliveCmd);

        List<Frame> frameList = new ArrayList<>();
        frameList.add(ledFrame);

        // Each inner list is one chain. For example, addToKeepAlive true gives one chain of one
        // frame, and false gives two chains of one frame each.
        List<List<Frame>> fod = new ArrayList<>();
        fod.add(frameList);

        // Without keep-alive, a second chain with an LED frame built from zeroed LED data follows
        if(!ledData.isAddToKeepAlive()) {
            List<Frame> ledOff = new ArrayList<>();
            // keepAliveValue is widened from short to int and fills the ledIndex parameter.
            ledOff.add(PLFTDataGeneratorD1Led.createLedFrame(plftRequest, keepAliveValue,
                    new PLRequestTypeDataLED((short) 0, false, null)));

            fod.add(ledOff);
        }

        // A fresh FrameChainList is passed, so the chains are not merged with any earlier call's
        // chains.
        PLFTRequestData.addFrameChains(
                (PLFTRequestData) PLFTRequestDataFactory.getData(plftRequest),
                new FrameChainList(), fod, plftRequest.getProtocol().getProtocolMask());
    }

    @Override
    public boolean isChained() {
        return true;
    }

}
