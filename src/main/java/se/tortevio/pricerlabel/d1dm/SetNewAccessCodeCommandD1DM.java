/*
 * Drives the SNAC exchange for one label: execute gathers candidate current codes and sends them
 * with the new code, and handleResponse reacts to each reply. Progress lives in an
 * AccessCommandState stored on the PLRequest, so each response call reads the same counter and
 * queues. After the first acknowledged send, two single-code verification sends follow. When the
 * ESL supports dual access codes, the whole sequence repeats with the dual flag set. Only then is
 * the code saved and any follow-up request queued. A roaming reply ends the command, through
 * onNack or through the unlink response handler.
 */
package se.tortevio.pricerlabel.d1dm;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.security.AccessCodeService;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Command for setting a new access code in a label. The SET ACCESS CODE command is
 * sent multiple times. First with the old access code, then with the new access code.
 */
public class SetNewAccessCodeCommandD1DM extends NonDisplayCommand {

    private static final Logger logger = LogManager.getLogger(SetNewAccessCodeCommandD1DM.class);

    /**
     * Holds the progress of one SNAC run between execute and each handleResponse call. Lombok
     * generates a constructor taking the three final fields in declaration order (new code, next
     * command type, dual support) and chained setters that return this.
     */
    @Data
    @Accessors(chain = true)
    public static class AccessCommandState extends PLRequestTypeDataNoOp {
        /**
         * Is 0 while the candidate-code send is pending, then 1 and 2 while each verification send
         * is pending, and drops back to 0 when the dual round starts.
         */
        private int verificationStepsPerformed;

        public SetNewAccessCodeCommandD1DM.AccessCommandState incrementVerificationSteps() {
            verificationStepsPerformed++;
            return this;
        }

        /**
         * This is the code written to the label, and it is also the only old code in verification
         * sends.
         */
        private final int newAccessCode;
        /**
         * Holds the candidate current codes in try order, filled by execute with no nulls or
         * duplicates.
         */
        private Queue<Integer> accessCodesToTry = new ArrayDeque<>();
        /**
         * Holds a copy of the candidates for the dual round, and stays empty unless the ESL
         * supports dual access codes.
         */
        private Queue<Integer> accessCodesToTryForDual = new ArrayDeque<>();
        /**
         * This request type is queued after success. Null means nothing follows, while unlink
         * types change both the success and the NACK handling.
         */
        private final PLRequestType nextCommandType;
        /**
         * When true, getAccessCodesToTry returns the dual queue and outgoing SNAC data carries the
         * dual flag.
         */
        private boolean dualAccessCodeActive = false;
        private final boolean supportDualAccessCode;

        /**
         * Replaces the Lombok getter, so adding through this accessor fills the dual queue once
         * the dual round is active.
         */
        public Queue<Integer> getAccessCodesToTry() {
            return dualAccessCodeActive ? accessCodesToTryForDual : accessCodesToTry;
        }

        /**
         * Becomes true once two verification sends have been acknowledged, that is, when the
         * counter exceeds 1.
         */
        public boolean hasRetried() {
            return verificationStepsPerformed > 1;
        }

        /**
         * Must run after all candidates are added and before activation, because afterwards
         * getAccessCodesToTry returns the dual queue itself.
         */
        public void copyAccessCodesToDual() {
            accessCodesToTryForDual.addAll(accessCodesToTry);
        }

        public void activateDualAccessCode() {
            dualAccessCodeActive = true;
            // The increment done when sending the dual access codes brings the count back to 0
            verificationStepsPerformed = -1;
        }
    }

    private final PricerLabel pricerLabel;

    public SetNewAccessCodeCommandD1DM(PricerLabel pl, CommonServices services) {
        super(pl, services);
        pricerLabel = pl;
    }

    /**
     * Returns FAILED without sending if the request carries no SetNewAccessCodeData. Otherwise it
     * sends one SNAC carrying every candidate code and waits.
     */
    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException {
        if (!request.hasCommandData(SetNewAccessCodeData.class)) {
            logger.warn("L67291 : {} Internal error: No data provadied to the SNAC command. Failing ESL.", getBarcode());
            return CommandState.FAILED;
        }
        // The input data is taken off the request, and the AccessCommandState added below takes
        // its place for the response handlers.
        SetNewAccessCodeData data = request.removeCommandData(SetNewAccessCodeData.class);
        AccessCommandState state = new AccessCommandState(data.getNewAccessCode(), data.getNextCommandType(),
                request.getEslDriverType().hasFeature(EslFeature.DUAL_ACCESS_CODE, getBarcode()));
        // This lookup may return null, which addAccessCode skips.
        Integer accessCode = PricerApplicationContextHolder.getBean(AccessCodeService.class).getAccessCode(getBarcode());

        // Collect every candidate access code once, in the order they should be tried
        Set<Integer> uniqueCodes = new HashSet<>();
        // The call order sets the try order: the label's stored code, the service code, the old
        // code from the data, zero, the new code, then the unlinked code. For example, 5, 5, null,
        // 0, 7, null gives [5, 0, 7].
        addAccessCode(state, uniqueCodes, label.getAccessCode());
        addAccessCode(state, uniqueCodes, accessCode);
        addAccessCode(state, uniqueCodes, data.getOldAccessCode());
        addAccessCode(state, uniqueCodes, 0);
        addAccessCode(state, uniqueCodes, data.getNewAccessCode());
        addAccessCode(state, uniqueCodes, PLDBManager.getInstance().getUnlinkedAccessCode(getBarcode()));
        // Copying here, while dual mode is still off, gives the dual round the same candidate
        // list.
        if (state.isSupportDualAccessCode()) {
            state.copyAccessCodesToDual();
        }
        // The state is stored before sending so that handleResponse can read it back with
        // getCommandData.
        request.addCommandData(state);
        sendSnacCommand(request, state, state.getAccessCodesToTry());
        return CommandState.WAITING_FOR_RESPONSE;
    }

    /**
     * HashSet.add returns false for a code already seen, so each code is queued once, at its first
     * position.
     */
    private void addAccessCode(AccessCommandState state, Set<Integer> uniqueCodes, Integer accessCode) {
        if (accessCode != null && uniqueCodes.add(accessCode)) {
            state.getAccessCodesToTry().add(accessCode);
        }
    }

    /**
     * A non-roaming reply counts as an ACK. A roaming reply means the label accepted none of the
     * codes sent.
     */
    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException,
            DoneProcessNextException {
        PLRequest request = response.getRequest();
        AccessCommandState state = response.getRequest().getCommandData(AccessCommandState.class);
        if (!response.isRoaming()) {
            logger.debug("L67303 : {} Sending SNAC ACK received, new access code: {}", getBarcode(), state.getNewAccessCode());
            return handleAck(request, state);
        }
        // A null next type also takes this branch.
        if (state.getNextCommandType() != PLRequestType.UNLINK_ACTUAL_LINKED
                && state.getNextCommandType() != PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX) {
            logger.debug("L67305 : {} Sending SNAC NACK received. No more possible access codes, sending ESL to roaming.",
                    getBarcode());
            return onNack(response);
        }
        logger.debug("L67306 : {} Sending SNAC NACK received. No more possible access codes. Next command is UNLINK. Performing Unlink::response(NACK) directly.",
                getBarcode());
        // For unlink follow-ups, the NACK goes straight to the actual-unlink handler, as linked or
        // not linked according to the next type.
        return UnlinkCommandD1DM.delegateUnlinkResponse(label, services, response,
                state.getNextCommandType() == PLRequestType.UNLINK_ACTUAL_LINKED);
    }

    /**
     * Verifies the new access code until enough verification steps are done, then either finishes or
     * repeats the procedure for the dual access code when the ESL supports it.
     */
    private CommandState handleAck(PLRequest request, AccessCommandState state) throws TransmissionRequestAddException {
        // Without dual support, the candidate send is acked at 0, a verification is sent (counter
        // 1) and acked, another is sent (counter 2) and acked, and since 2 > 1 the command
        // finishes after three sends. With dual support, that third ack starts the dual round
        // instead, which finishes after six sends.
        if (state.hasRetried() && (state.isDualAccessCodeActive() || !state.isSupportDualAccessCode())) {
            return finishCommand(request, state);
        }
        // Here dual support is present but not yet active. Activation sets the counter to -1, and
        // the increment brings it to 0 before the dual candidates go out.
        if (state.hasRetried() && !state.isDualAccessCodeActive()) {
            state.activateDualAccessCode();
            state.incrementVerificationSteps();
            return sendSnacCommand(request, state, state.getAccessCodesToTryForDual());
        }
        // A verification send uses the new code as the only old code, so an ACK shows that the
        // label now accepts it.
        logger.debug("L67302 : {} Sending SNAC verification command using access code: {}", getBarcode(),
                state.getNewAccessCode());
        state.incrementVerificationSteps();
        return sendSnacCommand(request, state, Collections.singletonList(state.getNewAccessCode()));
    }

    /**
     * Saves the new code on the label. When a next type is set, it queues that request with the
     * same priority, trx group, config id and roam stage, and registers the label as waiter.
     */
    private CommandState finishCommand(PLRequest request, AccessCommandState state) {
        pricerLabel.setAccessCode(state.getNewAccessCode());
        if (state.getNextCommandType() != null) {
            PLRequest nextRequest = new PLRequest(state.getNextCommandType(), getBarcode(), request.getPriority());
            if (state.getNextCommandType() == PLRequestType.UNLINK_ACTUAL_LINKED
                    || state.getNextCommandType() == PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX) {
                // For unlink follow-ups, the label's stored record is removed and its access code
                // released before the unlink request is queued.
                PricerApplicationContextHolder.getBean(PricerLabelDao.class).removeByBarcode(getBarcode());
                PricerApplicationContextHolder.getBean(AccessCodeService.class)
                        .release(Arrays.asList(getBarcode()));
            }
            nextRequest.setTrxGroup(request.getTrxGroup());
            nextRequest.setConfigId(request.getConfigId());
            nextRequest.setRoamStage(request.getRoamStage());
            nextRequest.registerWaiter(label);
            PLRequestQueue.getInstance().enqueue(nextRequest);
        }
        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * accessCodes are the codes the label might currently hold, while the new code always comes
     * from state.
     */
    private CommandState sendSnacCommand(PLRequest request, AccessCommandState state, Collection<Integer> accessCodes)
            throws TransmissionRequestAddException {
        logger.debug("L67301 : {} Sending SNAC command, old access code: {} new acces code: {}", getBarcode(), accessCodes,
                state.getNewAccessCode());
        sendRequest(createSnacRequest(request, accessCodes, state.getNewAccessCode(), state));
        return CommandState.WAITING_FOR_RESPONSE;
    }

    protected PLFTRequest createSnacRequest(PLRequest request, Collection<Integer> accessCodes, int newAccessCode,
            AccessCommandState state) {
        PLFTRequest plftRequest = PLFTRequestFactory.createRequestWithView(request, null, getRechargeTime());
        // The dual flag is read from state when the request is built, so the verification sends in
        // the dual round carry it too.
        PLFTDataGenerator generator = PLFTDataGeneratorFactory.createSnacGenerator(plftRequest, accessCodes, newAccessCode,
                state.isDualAccessCodeActive());
        plftRequest.getData().setDataGenerator(generator);
        return plftRequest;
    }
}
