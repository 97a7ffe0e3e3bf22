package se.tortevio.pricerlabel.d1dm;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.plframetransmission.SingleTrxGroup;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.cmdfactory.CommandFactory;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Entry point for an Unlink request for an ESL.
 * <p>
 * Will first ask all roaming in range if they are linked to specified ESL. Depending on response, a new unlink
 * request (actual) will be scheduled for either ESL being linked or not found.
 * </p>
 * <p>
 * FILE LOG RANGE : 67360-67369
 * </p>
 */
public class UnlinkCommandD1DM implements Command {

    private static final Logger logger = LogManager.getLogger(UnlinkCommandD1DM.class);

    private final PricerLabel label;
    private final CommonServices services;

    public UnlinkCommandD1DM(PricerLabel pl, CommonServices services) {
        this.label = pl;
        this.services = services;
    }

    /**
     * Labels with NO_UNLINK_ARBITRATION fail at once. Otherwise the trx groups to query are stored
     * and the first roaming request is sent.
     */
    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {

        // Don't attempt unlink for unsupported ESLs
        if (request.hasFeature2(EslFeature.NO_UNLINK_ARBITRATION, label.getBarcode())) {
            logger.warn("L67362 : {} Internal Error, unlink arbitration attempted for poster, failing esl.", request.getBarcode());
            throw new ESLFailStateException("Internal Error, unlink arbitration attempted for poster, failing esl.");
        }

        // Store all trx groups but start issuing a roaming request with the unlink's own group, or
        // else with the first
        List<TrxGroup> trxGroups = new ArrayList<>(services.getTrxGroupService().getTrxGroupsFor(request.getBarcode(), request.getRequestType()));
        if (request.getTrxGroup() == null && !trxGroups.isEmpty()) {
            request.setTrxGroup(trxGroups.remove(0));
        }
        request.addCommandData(new UnlinkCommandD1DMData(trxGroups));
        PLFTRequest plftRequest = PLFTRequestFactory.generateRoamingRequest(label, services, request);
        services.getTransmissionRequestService().addRequest(plftRequest);

        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {

        PLRequest request = response.getRequest();
        Optional<UnlinkCommandD1DMData> optionalCommandData = request.findCommandData(UnlinkCommandD1DMData.class);
        if (!optionalCommandData.isPresent()) {
            logger.warn("L67361 : {} Internal error: No data provided to the UnlinkD1DM command. Failing ESL.", label.getBarcode());
            return CommandState.FAILED;
        }

        // Only UNLINK_INIT_FINDING_LINKED leads to the linked unlink. Every other request type
        // maps to the not-linked variant.
        PLRequestType actualType = request.isOfType(PLRequestType.UNLINK_INIT_FINDING_LINKED) ? PLRequestType.UNLINK_ACTUAL_LINKED
                : PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX;

        // A roaming response means the queried group did not find the ESL.
        if (response.isRoaming()) {

            // Once every group has been tried, the roaming response goes directly to the actual
            // unlink command.
            if (optionalCommandData.get().getUnlinkRoamingTrxGroups().isEmpty()) {
                return delegateUnlinkResponse(label, services, response, actualType == PLRequestType.UNLINK_ACTUAL_LINKED);
            }

            // Try next roaming
            request.setTrxGroup(optionalCommandData.get().getUnlinkRoamingTrxGroups().remove(0));
            PLFTRequest plftRequest = PLFTRequestFactory.generateRoamingRequest(label, services, request);
            services.getTransmissionRequestService().addRequest(plftRequest);
            return CommandState.WAITING_FOR_RESPONSE;

        } else {
            // If security is enabled and the ESL supports access codes, set a new access code before the actual unlink.
            PLRequest createRequest;
            // With security level above 0 and access code support, SNAC runs first with new code 0
            // and no old code. It enqueues the actual unlink itself when it finishes.
            if (services.getSystemParameter().getInt(SystemParameters.ESL_SECURITY_LEVEL) > 0 && response.getRequest().hasFeature2(EslFeature.ACCESS_CODE, label.getBarcode())) {
                createRequest = new PLRequest(PLRequestType.SET_NEW_ACCESS_CODE, label.getBarcode(), request.getPriority());
                createRequest.addCommandData(new SetNewAccessCodeData(0, null, actualType));
            } else {
                createRequest = new PLRequest(actualType, label.getBarcode(), request.getPriority());
            }
            // The follow-up request targets only the trx group that answered.
            createRequest.setTrxGroup(SingleTrxGroup.fromResponseInfoList(response.getResponseInfoList()));
            createRequest.setConfigId(request.getConfigId());
            createRequest.setRoamStage(request.getRoamStage());
            createRequest.registerWaiter(label);
            PLRequestQueue.getInstance().enqueue(createRequest);
            return CommandState.DONE_PROCESS_NEXT;
        }
    }

    /**
     * Pass a PLFT response to the next unlink command in the chain of responsibility. There are two possible unlink
     * requests types. See code for delegation.
     */
    public static CommandState delegateUnlinkResponse(PricerLabel label, CommonServices services, PLFTResponse response, boolean isLinkedResponse)
            throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
        PLRequestType actualType = isLinkedResponse ? PLRequestType.UNLINK_ACTUAL_LINKED : PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX;
        // A freshly created actual unlink command handles this same response. The SNAC command
        // also calls this on NACK.
        return CommandFactory.create(label.getBarcode(), actualType, label, response.getRequest(), services).handleResponse(response);
    }
}
