/*
 * Shared flow for label roaming commands. execute gets a transmission from the subclass's
 * generateRequest and sends it through the roaming path. handleResponse sorts replies into roaming
 * NACKs, replies without new home transmitter information, and replies that carry it. Only the
 * last kind reaches the subclass's handleRoamResponse. execute and handleResponse are final, so
 * subclasses change behaviour only through handleRoamResponse and the request-generation methods.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.ProvidesNewHomeTrxListInformation;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.RoamingCommandRequestGeneration;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class RoamingCommandBase extends NonDisplayCommand implements RoamingCommandRequestGeneration {

    private static final Logger log = LogManager.getLogger(RoamingCommandBase.class);

    protected RoamingCommandBase(PricerLabel pricerLabel, final CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    protected abstract CommandState handleRoamResponse(PLFTResponse response, ProvidesNewHomeTrxListInformation oldTrxGroupList);

    /**
     * Queues a follow-up request to run after the roam and ends this command. The new config id,
     * roam stage and transmitter group are set before the follow-up is queued. A FORCED_UPDATE
     * follow-up also registers the label as a waiter.
     */
    protected CommandState queueRoamRequest(PLRequest followup, ConfigId newConfigId, RoamStage roamStage, TrxGroup nextTrxGroup) {
        if (followup.isOfType(PLRequestType.FORCED_UPDATE)) {
            followup.registerWaiter(label);
        }

        followup.setConfigId(newConfigId);
        followup.setRoamStage(roamStage);
        followup.setTrxGroup(nextTrxGroup);

        PLRequestQueue.getInstance().enqueue(followup);

        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    public final CommandState execute(PLRequest request) throws TransmissionRequestAddException {
        log.debug("L42954 : {} System gets the RoamingCommand", getBarcode());
        PLFTRequest req = generateRequest(request);
        log.debug("L42956 : {} RoamingCommand sending the PLFTRequest for transmission", getBarcode());
        // The request goes through addRequestToRoam, and the returned state marks the label as
        // roaming while it waits for a reply.
        services.getTransmissionRequestService().addRequestToRoam(req);
        return CommandState.ESL_IN_ROAMING_WAITING_FOR_RESPONSE;
    }

    @Override
    public final CommandState handleResponse(PLFTResponse response)
            throws TransmissionRequestAddException {

        if (response.isRoaming()) {
            log.debug("L44561 : {} Roaming NACK received. Only way this can happen is if a forced NACK has been requested. There should be a queued request, otherwise we fail.", getBarcode());

            // Is there a request waiting, or do we jump to a new trx base ?
            if (label.peekRequest() != null) {
                return CommandState.DONE_PROCESS_NEXT;
            }

            return execute(response.getRequest());
        } else if (!(response.getResponseData() instanceof ProvidesNewHomeTrxListInformation)) {
            log.error("E44118 : Internal Error, illegal response type: " + response.getClass());
            return CommandState.FAILED;
        }

        log.debug("L42960 : {} RoamingCommand get Response {} with Request Id: {}", getBarcode(), !response.isRoaming(), response.getPlftRequest().getId());

        return handleRoamResponse(response, (ProvidesNewHomeTrxListInformation) response.getResponseData());
    }
}
