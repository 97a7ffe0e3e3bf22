/*
 * Broadcasts a set-base-page command to every cached transmission group. execute reads the
 * transmission mode and an optional base-page flag from the request, records how many broadcasts
 * go out, then builds one broadcast transmission request per group with a DM set-base-page data
 * generator and sends it. Each response calls onBroadcastResponse on the originating request,
 * which pairs with the count set before sending.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorDMSetBasePageBroadcast;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataBroadcast;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataSetBasePageBroadcast;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SetBasePageBroadcastCommand extends NonDisplayCommand {

    private static final Logger log = LogManager.getLogger(SetBasePageBroadcastCommand.class);

    public SetBasePageBroadcastCommand(BroadcastPricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException {


        // Without SetBasePageRequestData there is nothing to send; the command ends normally
        // instead of failing, so the next command still runs.
        if (!request.hasCommandData(SetBasePageRequestData.class)) {
            log.info("L67380 : Internal Error, SetBasePage command not sent, no argument");
            return CommandState.DONE_PROCESS_NEXT;
        }

        // Only NORMAL_SET_BASE_PAGE gives true; both other modes give false.
        Boolean isNormaBasePage = request.getCommandData(SetBasePageRequestData.class).isNormalSetBasePage();

        // Falls back to false when the request carries no PLRequestTypeDataSetBasePageBroadcast.
        Boolean useBasePage = request.getCommandDataOrDefault(PLRequestTypeDataSetBasePageBroadcast.class, false);
        List<TrxGroup> trxGroups = services.getTrxGroupService().getCachedTrxGroups();
        // The count is set to the full number of groups before any request is sent, even if the
        // loop below returns early.
        request.setBroadcastCount(trxGroups.size());
        for (TrxGroup trxGroup : trxGroups) {
            PLFTRequest plftRequest = createBroadcastRequest(trxGroup, request, 0);
            PLFTDataGeneratorDMSetBasePageBroadcast dataGeneratorDMSetBasePageBroadcast = new PLFTDataGeneratorDMSetBasePageBroadcast(plftRequest, isNormaBasePage, getLabelId(), services.getDevCap(),
                    services.getConfigService(), useBasePage);
            plftRequest.getData().setDataGenerator(dataGeneratorDMSetBasePageBroadcast);
            // An empty generator for any group ends the whole command at once, so later groups are
            // not sent; requests already sent to earlier groups stay queued.
            if (!plftRequest.getData().hasData()) {
                log.debug("D43733 : No TransmissionRequest in SetBasePageBroadcast nothing to transmit");
                return CommandState.DONE_PROCESS_NEXT;
            }
            sendRequest(plftRequest);
            log.debug("D43734 : Added SetBasePage TransmissionRequest to trxGroup " + trxGroup.toKeyString());
        }

        log.info("I43735 : SetBasePage command successfully processed ");
        return CommandState.DONE_PROCESS_NEXT;

    }

    @Override
    public CommandState handleResponse(PLFTResponse response) {
        // Each response is reported to the originating request, which holds the broadcast count
        // set in execute.
        response.getRequest().onBroadcastResponse();
        return CommandState.DONE_PROCESS_NEXT;
    }

    private PLFTRequest createBroadcastRequest(TrxGroup trxGroup, PLRequest request, int transmissionAttempt) {
        PLFTRequest plftRequest = new PLFTRequest(request, null, trxGroup, transmissionAttempt);
        plftRequest.setData(new PLFTRequestDataBroadcast(plftRequest));
        return plftRequest;
    }
}
