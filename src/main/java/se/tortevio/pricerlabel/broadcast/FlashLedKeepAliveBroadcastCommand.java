/*
 * Sends an LED keep-alive as a broadcast rather than to one label. execute takes the keep-alive
 * data out of the request and, for each transmission group it lists, builds one broadcast
 * transmission request and sends it. The frames depend on the display type: DM displays get an LED
 * frame chain from the DM data generator with keep-alive flags, and every other type gets a single
 * button frame in the default protocol. Responses need no handling, so every call ends with
 * DONE_PROCESS_NEXT.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.eslconfig.configpojo.LedInformation;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorDMLed;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataBroadcast;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAlive;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveServiceImpl;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class FlashLedKeepAliveBroadcastCommand extends NonDisplayCommand implements LedInformation {
    private static final Logger log = LogManager.getLogger(FlashLedKeepAliveBroadcastCommand.class);

    public FlashLedKeepAliveBroadcastCommand(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException {
        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException {

        // removeCommandData is used, so the keep-alive data is taken out of the request rather
        // than only read.
        final PLRequestTypeDataLEDKeepAlive plRequestTypeDataLed = request.removeCommandData(PLRequestTypeDataLEDKeepAlive.class);
        for (TrxGroup trxGroup : plRequestTypeDataLed.getTrxGroups()) {
            // The display type comes from the same data on every pass, so all groups get the same
            // kind of frame chain.
            if (plRequestTypeDataLed.getDisplayType() == EslDisplayType.DM) {
                // Attempt 0 is passed because each request here is built for a first send.
                PLFTRequest plftRequest = buildLedRequestDM(request, trxGroup, plRequestTypeDataLed, 0);
                sendRequest(plftRequest);
                log.debug("L67461 : {} Added broadcast request to trxGroup {} for Led Keep alive DM.", getBarcode(), trxGroup);
            } else {
                PLFTRequest plftRequest = buildLedRequestD1(request, trxGroup, 0);
                sendRequest(plftRequest);
                log.debug("L67463 : {} Added broadcast request to trxGroup {} for Led Keep alive D1.", getBarcode(), trxGroup);
            }
        }
        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * Builds a broadcast request with a null second constructor argument and attaches one chain of
     * DM LED frames. computeLedFlags(true) supplies the flag set, and the DMPL protocol code is
     * passed to the generator instead of the default one.
     */
    private PLFTRequest buildLedRequestDM(PLRequest request, TrxGroup trxGroup, PLRequestTypeDataLED plRequestTypeDataLed, int transmissionAttempt) {

        PLFTRequest ledRequest = new PLFTRequest(request, null, trxGroup, transmissionAttempt);
        ledRequest.setData(new PLFTRequestDataBroadcast(ledRequest));
        List<Frame> frameChain = PLFTDataGeneratorDMLed.buildLedFrames(ledRequest, FlashLedKeepAliveServiceImpl.computeLedFlags(true), plRequestTypeDataLed, PLRequest.getDmplProtocol().getProtocolCode());
        FrameChainList frameChainList = new FrameChainList();
        // The request data is cast to PLFTRequestDataD1 to attach the chain, so this relies on the
        // factory returning that type for broadcast data.
        frameChainList.addChain(frameChain);
        ((PLFTRequestDataD1) PLFTRequestDataFactory.getData(ledRequest)).setFrameChains(frameChainList);
        return ledRequest;
    }

    /**
     * D1 path: one frame from buildButtonFrame in the default protocol is the whole chain, and the
     * LED data is not used here.
     */
    private PLFTRequest buildLedRequestD1(PLRequest request, TrxGroup trxGroup, int transmissionAttempt) {

        PLFTRequest ledRequest = new PLFTRequest(request, null, trxGroup, transmissionAttempt);
        ledRequest.setData(new PLFTRequestDataBroadcast(ledRequest));
        byte[] frameBytes = PLFrameSpecification.buildButtonFrame(PLRequest.getDefaultProtocol().getProtocolCode());
        List<Frame> frameChain = new ArrayList<>();
        frameChain.add(new Frame(frameBytes));
        FrameChainList frameChainList = new FrameChainList();
        frameChainList.addChain(frameChain);
        ((PLFTRequestDataD1) PLFTRequestDataFactory.getData(ledRequest)).setFrameChains(frameChainList);
        return ledRequest;
    }
}
