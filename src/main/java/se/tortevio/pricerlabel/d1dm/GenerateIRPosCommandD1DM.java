/*
 * Walks a label through transmitter groups one at a time to gather IR positioning responses under
 * a shared job monitor, with one roaming transmission per group. execute and handleResponse both
 * lead into handleRequest, so each reply is stored and then the next group is sent, until the
 * request data reports that traversal is finished. That data holds the traversal position, the
 * collected responses, the loop index and the monitor, and it is changed in place across calls.
 * The job and the group's base station are checked before each send and on each reply.
 */
package se.tortevio.pricerlabel.d1dm;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.job.scheduler.JobMonitor;
import se.tortevio.jpa.entity.IrPosBaseDataEntity;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeIRPos;
import se.tortevio.pricerlabel.service.IrPosBaseDataService;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class GenerateIRPosCommandD1DM implements Command {

    private static final Logger log = LogManager.getLogger(GenerateIRPosCommandD1DM.class);

    private final PricerLabel label;
    private final CommonServices services;

    public GenerateIRPosCommandD1DM(final PricerLabel label, final CommonServices services) {
        this.label = label;
        this.services = services;
    }

    @Override
    public CommandState execute(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
        return handleRequest(request);
    }

    /**
     * The checks run in order: finished, then yield to other queued requests, then send to the
     * next group.
     */
    private CommandState handleRequest(PLRequest request) throws ESLFailStateException, DoneProcessNextException, TransmissionRequestAddException {
        PLRequestTypeIRPos data = request.getCommandData(PLRequestTypeIRPos.class);

        // Traversing totally finished ?
        if (data.isFinished()) {
            log.debug("L44764 : {} No more subcells to traverse.", label.getBarcode());

            // If this was a full sweep, update the trxList.
            if (data.isFullSweepPerformed()) {
                // The collected responses update the home transmitter list only after a full
                // sweep. A partial traversal finishes without changing it.
                label.updateHomeTrxList(data.getResponses());
            }

            return CommandState.DONE_PROCESS_NEXT;
        }

        // Other requests on label queue ?
        if (label.anyRequestMatches(queued -> queued.getRequestType().isNotRoamingOrGenerateIrPos())) {
            log.debug("L44774 : {} Rescheduling IrPosGeneration as there are other requests on queue.", label.getBarcode());
            // The traversal is not continued here. It is queued again as a new GENERATE_IR_POS
            // request, so the other queued requests run first, and this command ends.
            PLRequest newRequest = new PLRequest(PLRequestType.GENERATE_IR_POS, label.getBarcode(), TransmissionPriority.GenerateIrPos);
            PLRequestTypeIRPos copy = data.copy();
            // The loop count is copied onto the copy explicitly, so the resumed traversal keeps
            // the same loops.
            copy.setLoops(data.getLoops());
            newRequest.putCommandData(PLRequestTypeIRPos.class, copy);
            // The new request reports to the same job monitor, and the expected call count goes up
            // by one so the monitor also waits for this extra completion.
            newRequest.addDoneCallback(data.getJobMonitor());
            data.getJobMonitor().incExpectedCalls();

            // Enque the request.
            PLRequestQueue.getInstance().enqueue(newRequest);

            return CommandState.DONE_PROCESS_NEXT;
        }

        // There are more subcells to traverse, and no work to do, proceed.
        PLRequestTypeIRPos.TrxGroupWithLoopId trxGroup = data.nextTrxGroup();
        // The request must carry the new group before shouldAbort checks that group's base
        // station, and before the roaming request is built from it.
        request.setTrxGroup(trxGroup.getTrxGroup());
        // Records the loop this group belongs to. The loop index is stored with each saved
        // response.
        data.setLoopIndex(trxGroup.getLoopId());

        if (shouldAbort(request, trxGroup.getTrxGroup(), data.getJobMonitor())) {
            return CommandState.DONE_PROCESS_NEXT;
        }

        // Generate and send a new transmission.
        PLFTRequest plftRequest = PLFTRequestFactory.generateRoamingRequest(label, services, request);
        services.getTransmissionRequestService().addRequest(plftRequest);

        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState handleResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
        PLRequestTypeIRPos data = response.getRequest().getCommandData(PLRequestTypeIRPos.class);

        // The check is repeated on each reply, because the job may have ended or the base station
        // may have failed while the transmission was in flight.
        if (shouldAbort(response.getRequest(), response.getPlftRequest().getTrxGroup(), data.getJobMonitor())) {
            return CommandState.DONE_PROCESS_NEXT;
        }

        final ResponseInfoList list = response.getResponseInfoList();

        // A missing or empty response list saves nothing, but the traversal still moves on to the
        // next group below.
        if (list != null && list.size() != 0) {
            try {
                final String extended = ConversionUtil.convertString(list.toString());
                log.debug("L44765 : {} Extended response info {}", label.getBarcode(), extended);

                // Each non-empty reply is saved with the barcode, the transmission's last send
                // time, the traversal uuid and the loop index. It is then reported to the monitor
                // and kept for a later home list update. An encoding failure becomes an
                // ESLFailStateException.
                PricerApplicationContextHolder.getBean(IrPosBaseDataService.class).save(new IrPosBaseDataEntity(label.getBarcode(),
                        "",
                        extended,
                        new Timestamp(response.getPlftRequest().getLastTransmitTime()),
                        data.getUuid().toString(),
                        data.getLoopIndex()
                ));

                data.getJobMonitor().transmissionResult(label.getBarcode(), list, true);
                data.addResponse(list);
            } catch (UnsupportedEncodingException e) {
                throw new ESLFailStateException(("Unable to encode trx response data."), e);
            }
        }

        // Continues the loop. handleRequest then finishes, reschedules, aborts or sends to the
        // next group.
        return handleRequest(response.getRequest());
    }

    /**
     * Returns true when this traversal must stop. An already terminated job only stops this
     * request. A faulty or disconnected base station also aborts and fails the whole job.
     */
    private boolean shouldAbort(PLRequest request, TrxGroup trxGroup, JobMonitor monitor) {
        // Job failed ?
        if (monitor.isJobTerminated()) {
            log.debug("L45136 : {} Job already terminated, aborting current request.", request.getBarcode());
            return true;
        }

        // Bs dead ?
        final BasestationState state = trxGroup.getBasestation().getState();

        if (state.isFaultyOrNotConnected()) {
            log.warn("L45134 : {} BS {} in state '{}', terminating IRPos/Fingerprint job.", request.getBarcode(), trxGroup.getBasestation().getName(), state);
            monitor.abortAndFailJob();
            return true;
        }

        return false;
    }
}
