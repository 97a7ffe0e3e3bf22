/*
 * Collects frames from the requests of one transmission's conduit and sends them to that base
 * station's IR engine. collect walks the conduit's request iterator. When the iterator reports
 * frames needed, it first calls the engine's transmitWithRetries, then hands each request to
 * collectFrames, which pulls ready frames while the engine queue is below the configured
 * repository size. interrupt and resume flip a volatile flag that both loops check, so another
 * thread can stop collection between frames. The engine field is set by collect and read by
 * collectFrames, so collect must run first.
 */
package se.tortevio.plframetransmission.scheduling;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.TransmissionRequestSnapshot;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.infrastructure.basestation.ir.commands.IRTransmissionCmd;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

class TransmissionCollector {

    private static final Logger LOGGER = LogManager.getLogger(TransmissionCollector.class);

    /**
     * Volatile so that a flag set by interrupt or resume on another thread is seen by the
     * collecting loops without locking.
     */
    private volatile boolean interrupted = false;
    private IRTransmissionEngine engine;
    private ServerStatusServiceInternal statusService;

    public TransmissionCollector(ServerStatusServiceInternal serverStatusServiceInternal) {
        this.statusService = serverStatusServiceInternal;
    }

    void collect(final TransmissionInfo transmission) {
        // Replaced on every collect call, so collectFrames always targets the base station of the
        // transmission currently being collected.
        engine = transmission.getTrxGroup().getBasestation().getIRTransmissionEngine();

        TransmissionConduit conduit = transmission.getConduit();

        TransmissionConduit.RequestsIterator iterator = conduit.requestsIterator();
        while (!interrupted && iterator.hasNext()) {
            try {
                // A positive count makes the engine transmit that many frames with retries before
                // this request's own frames are collected.
                int framesNeeded = iterator.countFramesNeeded(conduit);
                if (framesNeeded > 0){
                    engine.transmitWithRetries(transmission, framesNeeded);
                }
                // next can throw NoMoreRequests if requests were aborted after hasNext returned
                // true; collect then returns at once and skips the interrupted-priority step
                // below.
                collectFrames(iterator.next());
                transmission.getConduit().invalidatePriority();
            } catch (TransmissionConduit.NoMoreRequests e) {
                LOGGER.trace("L44274 : Transmission conduit claimed to have additional request but none was available, may happen when request are aborted.");
                return;
            }
        }
        // Covers the case where the flag stops the loop before or between requests, so the
        // conduit's priority is still invalidated on an interrupted exit.
        if (interrupted) {
            transmission.getConduit().invalidatePriority();
        }
    }

    @Override
    public String toString() {
        return "TransmissionCollector";
    }

    private void collectFrames(final PLFTRequest request) {
        PLFTRequestData data = PLFTRequestDataFactory.getData(request);

        // Without a frame chain list nothing can be sent, so the request is failed right away and
        // no lifecycle callback or snapshot is produced.
        if (false == data.hasFrameChainList()) {
            LOGGER.debug("L44229 : {} reports false for sanity check, failing transmission request", request.getBarcode());
            request.sendFailResponse();
            return;
        }

        try {
            LOGGER.debug("L44316 : {} Collecting Frames Request: {} Prio: {}", request.getBarcode(), request.getId(), request.getRequest().getPriority());
            // Each pass either sends exactly one frame or sleeps 100 ms, and readiness is
            // re-checked against the current time every pass.
            while (data.getFrameReadyState(System.currentTimeMillis()).isReady()) {
                if (interrupted) {
                    LOGGER.debug("L44331 : {} Collection interrupted, preparing for Pause and Restart", request.getBarcode());
                    // The first-frame-sent marker is cleared on both interrupt exits, the flag
                    // here and InterruptedException below, so the request starts over when
                    // collection resumes.
                    request.getData().resetFirstFrameSent();
                    return;
                }


                // The limit is fetched from the application context on every pass. For example,
                // with a repository size of 10 and 10 commands already queued, this pass sleeps
                // instead of sending.
                if (engine.queueSize() < PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.REPOSITORY_SIZE)) {
                    //Notify any internal listeners that transmission has started.
                    request.getRequest().getLifeCycleCallbacks().transmissionStarted(new PLLifeCycleCallbacks.TransmissionStartedResponse(request.getTrxGroup()));

                    Frame frame = data.nextFrame();
                    LOGGER.debug("L66015 : {} Collected frame: {} from Request: {} sending to transmission engine", request.getBarcode(), frame.getId(), request.getId());

                    // A scheduled time of 0 would divide by zero in the rate below. For example,
                    // 30000 gives 60000000 / 30000 = 2000.
                    if (request.getScheduledTime() != 0) {
                        statusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_REQUEST_SNAPSHOT, new TransmissionRequestSnapshot(request.getRequest().getRequestType().name(),
                                request.getBarcode().getPLTypeId(),
                                request.getScheduledTime(), 60000000 / request.getScheduledTime()));
                    } else {
                        LOGGER.debug("L44890 : {} Transmission time not calculated, TRANSMISSION_REQUEST_SNAPSHOT is unreliable.", request.getBarcode());
                    }
                    engine.sendIrCommand(new IRTransmissionCmd(frame));
                    frame.setState(FrameState.TRANSMITTING);
                } else {
                    try {
                        // An interrupt of the collecting thread, such as TransmissionRobot's
                        // thread.interrupt, wakes this sleep and ends collection the same way as
                        // the flag.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        LOGGER.debug("L44315 : {} Collection interrupted, preparing for Pause and Restart", request.getBarcode());
                        request.getData().resetFirstFrameSent();
                        return;
                    }
                }
            }

            LOGGER.debug("L44317 : {} No more ready frames to collect", request.getBarcode());
        } catch (PLFTRequestData.NoMoreFrames e) {
            LOGGER.debug("L44273 : {} PLFTRequest id: {} claimed to have ready frame but none was available.", request.getBarcode(), request.getId());
        } catch (InfrastructureFailure e) {
            LOGGER.debug("L90182 : {} PLFTRequest id: {} infrastructure is busy with bs commands", request.getBarcode(), request.getId());
        }
    }

    public void interrupt() {
        interrupted = true;
    }

    public void resume() {
        interrupted = false;
    }

}
