/*
 * Broadcasts a show-view command to D2 and DM displays straight away, with one transmission
 * request per cached transmission group. execute reads the register and duration from the request
 * and fits the duration into a short. Each request then carries a two-frame chain: a static frame
 * from FrameCodecStaticFrameGen, followed by a DM button frame addressed to the broadcast barcode
 * with the packed register. Responses need no handling.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataBroadcast;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.request.PLRequestTypeDataRegister;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class ShowViewD2DMCommand extends NonDisplayCommand {

    private static final Logger log = LogManager.getLogger(ShowViewD2DMCommand.class);

    public ShowViewD2DMCommand(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) {
        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * Only the low byte of the store key code is kept. Example: register 0x02 with key code 0x1234
     * gives 0x0234. A negative register sign-extends in the shift, and the cast to short drops the
     * extended bits.
     */
    public static short packRegister(byte register) {
        //high byte is the register, low byte is the store key code
        return (short) (register << 8 | PLDBManager.getInstance().getStoreKeyCode() & 0xFF);
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException {
        // A missing register defaults to 0 here, whereas ShowViewCommand rejects a missing one.
        byte register = request.getCommandDataOrDefault(PLRequestTypeDataRegister.class, (byte) 0);
        long showViewSeconds = request.getCommandDataOrDefault(PLRequestTypeDataTime.class, 0L);
        short delayTime;
        // Values below 65535 are cast to short, so 40000 becomes bit pattern 0x9C40, which is
        // negative as a Java short; 65535 and above are sent as -1, all bits set.
        if (showViewSeconds < 65535L) {
            delayTime = (short) showViewSeconds;
        } else {
            delayTime = -1;
        }

        List<TrxGroup> trxGroups = services.getTrxGroupService().getCachedTrxGroups();
        for (TrxGroup trxGroup : trxGroups) {
            sendRequest(createShowViewRequest(request, trxGroup,
                    delayTime, packRegister(register), register, 0));
            log.debug("D44214 : Added ShowViewD2DM TransmissionRequest to trxGroup " + trxGroup.toKeyString());
        }
        return CommandState.DONE_PROCESS_NEXT;
    }

    private PLFTRequest createShowViewRequest(PLRequest request, TrxGroup trxGroup, short showViewTime, short packedRegister,
            byte register, int transmissionAttempt) {
        PLFTRequest plftRequest = new PLFTRequest(request, null, trxGroup, transmissionAttempt);
        plftRequest.setData(new PLFTRequestDataBroadcast(plftRequest));

        // The static frame is built from the request and goes first in the chain, ahead of the
        // button frame.
        Frame frame = FrameCodecStaticFrameGen.fromRequest(plftRequest);

        // Addressed to the broadcast barcode's PL id, not to this command's label; the register is
        // passed both packed and raw, and both boolean options are off.
        byte[] data = DMPLFrameSpecification.getInstance().buildButtonFrame(ValidESLBarcode.getBroadcastBarcode().getPLId(),
                plftRequest.getProtocol().getProtocolCode(),
                packedRegister,
                showViewTime,
                register,
                false,
                false);

        List<Frame> frameChain = new ArrayList<>();
        frameChain.add(frame);
        frameChain.add(new Frame(data, plftRequest));

        final FrameChainList frameChainList = new FrameChainList();
        frameChainList.addChain(frameChain);

        ((PLFTRequestDataD1) PLFTRequestDataFactory.getData(plftRequest)).setFrameChains(frameChainList);
        return plftRequest;
    }
}
