/*
 * Runs IR transmission for one basestation. Callers queue commands in requestQueue, and a
 * Transmitter thread takes them one at a time, stamps each frame with a rolling id and sends it
 * over a serial or Ethernet port. Commands that expect a reply wait in sentFrames until
 * handleResponse finds them by the id in reply byte 5. Replies become ACK or NACK frame states,
 * which are handed back to the owning request. A BsOccupancy guard lets IR traffic and infra
 * commands take turns owning the basestation. Transmit failures mark it faulty and start a recover
 * thread, and RecoverFailCounter chooses between rebooting the transceivers and booting the
 * basestation.
 */
package se.tortevio.infrastructure.basestation.ir;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.concurrent.BackgroundJob;
import se.tortevio.basesupport.concurrent.BackgroundJobDispatcherImpl;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.TransmissionSpeedEnhancements;
import se.tortevio.infrastructure.basestation.BasestationProxyImpl;
import se.tortevio.infrastructure.basestation.BsConnectionException;
import se.tortevio.infrastructure.basestation.BsRecoverThread;
import se.tortevio.infrastructure.basestation.CommunicationPort;
import se.tortevio.infrastructure.basestation.EthernetPort;
import se.tortevio.infrastructure.basestation.SerialPort;
import se.tortevio.infrastructure.basestation.StateListener;
import se.tortevio.infrastructure.basestation.TransmissionEngine;
import se.tortevio.infrastructure.basestation.ir.commands.BSInitStatusCommandChain;
import se.tortevio.infrastructure.basestation.ir.commands.BsBootTRXCommandChain;
import se.tortevio.infrastructure.basestation.ir.commands.IRBsResetBsCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRBsStopWakeupPaddingCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRCalibrationCommandChain;
import se.tortevio.infrastructure.basestation.ir.commands.IRRxMaskCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRTransmissionCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRTxMaskCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRWakeupCmd;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;
import se.tortevio.infrastructure.basestationframecommunication.TRX50FWFileFilter;
import se.tortevio.jpa.dao.infra.InfraTransceiverDAO;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.CalibrationServiceInternal;
import se.tortevio.plframetransmission.FalseAckStats;
import se.tortevio.plframetransmission.TransmissionTimeCounterService;
import se.tortevio.plframetransmission.TrxGroup;
import se.tortevio.plframetransmission.TrxGroupService;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestState;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;
import se.tortevio.plframetransmission.scheduling.TransmissionInfo;
import se.tortevio.pricerlabel.PLFrameSpecification;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Work arrives on caller threads and is carried out on the transmitter thread. frameLock
 * serializes handing frames back to requests with marking the basestation faulty. sendLock lets
 * hasPendingWork read the queue and the sent map only between send loops.
 */
public class IRTransmissionEngine implements TransmissionEngine {
    private static final Logger log = LogManager.getLogger(IRTransmissionEngine.class);
    private final CalibrationServiceInternal calibrationService;
    private final ServerStatusServiceInternal serverStatusService;
    private final TransmissionTimeCounterService transmissionTimeCounter;
    /**
     * Static, so these counts are shared by every engine in the process. Each sent frame bumps one
     * of them, and the new total is published to the server status service.
     */
    private static final AtomicLong transmittedIrFrames = new AtomicLong();
    private static final AtomicLong miscFrameCount = new AtomicLong();
    private CommunicationPort comPort;
    private final Basestation basestation;

    /**
     * Has a single consumer, the Transmitter. It is filled by enqueue, by start and by the mask,
     * wakeup, calibration and false ack helpers.
     */
    private final PricerBlockingQueue<IRCommand> requestQueue;
    /**
     * Maps the frame id the Transmitter gave a command to that command while a reply is awaited.
     * Its window size is set in the constructor.
     */
    private final TransferMap<Integer, IRCommand> sentFrames;

    private Transmitter transmitter;
    private Thread transmitterThread = null;
    private List<Transceiver> transceivers;
    /**
     * Set by the callback given to each IRWakeupCmd, and cleared by transmit and reset. isBusy
     * reports it.
     */
    private boolean wakeupSent = false;

    private FalseAckStats falseAckStats;
    private StateListener stateListener;

    private boolean rebootPending = false;
    private SystemParameterInternal systemParameters;

    private boolean recoverAllowed = true;

    private RecoverFailCounter recoverFailCounter = new RecoverFailCounter();

    /**
     * Starts with no permits, so accepts blocks on it until handleFalseAck sees the reply to the
     * last false ack test frame and releases one.
     */
    private Semaphore falseAckSemaphore = new Semaphore(0);
    private BsOccupancy bsOccupancy = new BsOccupancy();

    private BsRecoverThread recoverThread = null;

    private ReentrantLock frameLock = new ReentrantLock();
    private ReentrantReadWriteLock sendLock = new ReentrantReadWriteLock();

    /**
     * The startup phase lasts until transmission is started, and starts again with each recovery.
     */
    private boolean startupPhase = true;
    private boolean started = false;
    private boolean newFirmwareAvailable = false;
    private boolean upgradeInProgress = false;
    /**
     * Cleared when a transceiver is found whose firmware the server must load.
     */
    private boolean firmwareSelfLoaded = true;
    /**
     * Created once per engine and shared through getBootState, so its flag outlives recoveries and
     * restarts of this engine.
     */
    private final BootState bootState = new BootState();

    /**
     * Only builds state and reports NOT_CONNECTED. No port exists until start runs, so
     * isConnected, open and getPort need start to have been called first.
     */
    public IRTransmissionEngine(Basestation basestation, SystemParameterInternal systemParameters, StateListener listener,
                                List<Transceiver> transceivers, TransmissionTimeCounterService transmissionTimeCounter, CalibrationServiceInternal calibrationService,
                                ServerStatusServiceInternal serverStatusService) {
        this.falseAckStats = new FalseAckStats();
        this.basestation = basestation;
        this.requestQueue = new PricerBlockingQueue<IRCommand>("RequestQueue - " + basestation.getName());

        // Will maintain a map (by frame id of sent frames)
        // so that we can find the frame corresponding
        // to the response.
        int sendWindowSize;
        // The send window is the capacity handed to TransferMap. It is 5 for the old hardware type
        // that isOldNanoTRX detects, and 10 for every other type.
        if (basestation.getType().isOldNanoTRX(basestation.getHardwareId())) {
            sendWindowSize = 5;
        } else {
            sendWindowSize = 10;
        }
        this.sentFrames = new TransferMap<>(sendWindowSize);
        this.stateListener = listener;
        // The caller's list becomes the backing store, so later adds, sets and removes through
        // this field also change that list. Single calls from different threads are serialized by
        // the wrapper.
        this.transceivers = Collections.synchronizedList(transceivers);
        this.systemParameters = systemParameters;
        listener.update(BasestationState.NOT_CONNECTED);
        this.transmissionTimeCounter = transmissionTimeCounter;
        this.calibrationService = calibrationService;
        this.serverStatusService = serverStatusService;
    }

    @Override
    public boolean isConnected() {
        return comPort.isConnected();
    }

    @Override
    public void start() {
        // A serial port is used when one exists at the basestation address, and any earlier port
        // is disconnected before it is replaced. Otherwise a new Ethernet port is opened for the
        // same basestation.
        if (SerialPort.isSerialPortAvailable(basestation.getAddress())) {
            if (comPort != null) {
                comPort.disconnect();
            }
            comPort = new SerialPort(basestation);
        } else {
            comPort = new EthernetPort(basestation);
        }

        // If connect throws, no Transmitter is built, the state goes to FAULTY and a forced
        // recover thread is started. The isConnected check below then decides whether anything
        // more happens.
        try {
            comPort.connect();
            stateListener.update(BasestationState.BOOTING);
            transmitter = new Transmitter(requestQueue, sentFrames, comPort, this, sendLock.writeLock());
        } catch (BsConnectionException e) {
            log.warn("L80145 : Failed to connect to basestation {} on address {}: {}", basestation.getName(), basestation.getAddress(), e.getMessage());
            stateListener.update(BasestationState.FAULTY);
            startRecoverThread(true);
        }

        if (isConnected()) {
            // The init status chain goes straight onto the queue without claiming occupancy, so it
            // is the first command the new transmitter thread sends.
            requestQueue.add(new BSInitStatusCommandChain(basestation));
            startTransmitter();
        }
    }

    /**
     * Call on a basestation to reset it
     */
    @Override
    public void reconnect() {
        sendInfraCommand(new IRBsResetBsCmd(basestation));
    }

    /**
     *
     * @return true if the transmitter thread was started, otherwise whether the transmitter is running
     */
    private boolean startTransmitter() {
        // Only the first call builds and starts the thread, with priority MAX_PRIORITY - 2 (8).
        // Later calls start nothing and return the current running flag.
        if (transmitterThread == null) {
            transmitter.setRunning(true);
            transmitterThread = new Thread(transmitter, "Transmitter - " + basestation.getName());
            transmitterThread.setPriority(Thread.MAX_PRIORITY - 2);
            transmitterThread.start();
            return true;
        } else {
            return (transmitter != null) && transmitter.running;
        }
    }

    private boolean canSendIr() {
        // Because of the short circuit, occupancy is claimed for IR only when the state is
        // IRREADY. Once claimed, IR keeps it until releaseIrOccupancy or reset.
        return basestation.getState() == BasestationState.IRREADY && bsOccupancy.tryOccupy(BsOccupant.IR);
    }

    @Override
    public void transmit(TransmissionInfo info) {
        // Queues the stop command for the wake-up padding that accepts started, built from the
        // conduit's wake-up frame. It does not check occupancy. Clearing wakeupSent makes isBusy
        // false again.
        IRBsStopWakeupPaddingCmd stopCommand = new IRBsStopWakeupPaddingCmd(basestation, info.getConduit().getWakeUpFrame(), false);
        enqueue(stopCommand);
        log.debug("L90149 : {} sending stop frame for transmission. ", basestation.getBasestationAddress());
        wakeupSent = false;
    }

    public void releaseIrOccupancy() {
        bsOccupancy.release(BsOccupant.IR);
    }

    public void sendIrCommand(IRCommand irCommand) throws InfrastructureFailure {
        // tryOccupy also succeeds when IR already owns the basestation, so repeated IR commands
        // pass. The call fails only while infra commands hold it.
        if (bsOccupancy.tryOccupy(BsOccupant.IR)) {
            enqueue(irCommand);
        } else {
            throw new InfrastructureFailure("Basestation is busy with BS commands");
        }
    }

    private void enqueue(IRCommand irCommand) {
        // The barcode lookup only feeds the debug line, so it is skipped when debug is off or the
        // command carries no frame.
        if (log.isDebugEnabled() && irCommand.getFrame() != null) {
            ValidESLBarcode barcode = null;
            if (irCommand.getFrame().getRequest() != null) {
                barcode = irCommand.getFrame().getRequest().getBarcode();

            }
            log.debug("L26009 : {} Adding frame to transmission queue with FrameId : {}", barcode, irCommand.getFrame().getId());
        }
        requestQueue.add(irCommand);
    }

    /**
     * Each command that sentFrames.removeStaleEntries hands back is treated as NACKed. Its frame
     * goes back through addForTransmission, which lets the request decide on a retry, and the
     * request gets a fail response if that throws. Frameless commands are dropped from the map
     * with nothing else done.
     */
    public void resendNacked() {
        // Loop through the nacked frames.
        for (IRCommand com : sentFrames.removeStaleEntries()) {
            // Ensure a frame is present, commands which are
            // not frames, like init, etc will not have
            // frames.
            Frame frame = com.getFrame();
            if (frame != null) {
                frame.setState(FrameState.NACK_RECEIVED);
                try {
                    addForTransmission(frame);
                } catch (TransmissionRequestAddException e) {
                    log.warn("L90146 : Unable to add request for transmission: {}", frame.getRequest(), e);
                    frame.getRequest().sendFailResponse();
                }
            }
        }
    }

    /**
     * Parse the response and take appropriate action.
     *
     * @param response
     */
    public void handleResponse(byte[] response) {
        // Byte 5 holds the sequence id the Transmitter set. Masking with 0xFF turns the signed
        // byte into 0–255, so byte 0xC8, which Java reads as -56, becomes key 200.
        Integer id = response[5] & 0xFF;
        IRCommand com = sentFrames.remove(id);
        log.debug("L80201 : processing response for id: {}", id);
        // A reply whose id is not in the map is logged and dropped without touching any request.
        if (com == null) {
            log.error("E80203 : could not find response in sentToBasestation repo, frameId: {}", id);
            return;
        }
        try {
            // The command parses the reply first. A BadResponseException skips the rest and leaves
            // the frame's request untouched, and frameless commands such as masks end here.
            com.handleResponse(response);
            if (!com.hasFrame()) {
                return;
            }
            Frame frame = com.getFrame();

            boolean ack = evaluateResponse(frame);
            // False ack test frames are consumed here only while the per-transmission test is
            // switched on. handleFalseAck returns true for test frames, so they never reach a
            // request.
            if (systemParameters.getBoolean(SystemParameters.FA_PERFORM_FALSE_ACK_TEST_EVERY_TRANSMISSION) && handleFalseAck(frame, ack)) {
                return;
            }

            PLFTRequest request = frame.getRequest();
            if (request == null) {
                log.debug("D26025 : Response received at PLFT , no request found for the frame id: {}, exception occurred: ", frame.getId(),
                        frame.hasExceptionOccurred());
                return;
            }
            request.setLastTransmitTime(System.currentTimeMillis());
            frame.setAckRequested(true);
            ValidESLBarcode plBarcode = request.getBarcode();
            log.debug("L66080 : {} Handling response of requestid: {} frameid: {}, Frame state: {}, RequestState: {}, Frame.isAcknowledged: {} ", plBarcode,
                    request.getId(), frame.getId(), frame.getState(), request.getState(), frame.hasErrorFlag());
            // hasErrorFlag is what evaluateResponse reads as the ack bit, so either it or a
            // generated false ack gives ACK_RECEIVED. Otherwise the state is NACK_RECEIVED, unless
            // the label's PL type is set to ignore NACKs, in which case it is still ACK_RECEIVED.
            if (frame.hasErrorFlag() || ack) {
                frame.setState(FrameState.ACK_RECEIVED);
            } else {
                if (TransmissionSpeedEnhancements.ignoreNack(frame.getRequest().getBarcode().getPLTypeId())) {
                    frame.setState(FrameState.ACK_RECEIVED);
                } else {
                    frame.setState(FrameState.NACK_RECEIVED);
                }
            }
            log.debug("L66081 : {} Setting frame state to: {}", plBarcode, frame.getState());
            try {
                addForTransmission(frame);
            } catch (TransmissionRequestAddException e) {
                log.warn("L67175 : Unable to add request for transmission: {}", frame.getRequest(), e);
                frame.getRequest().sendFailResponse();
            }
        } catch (BadResponseException e1) {
            log.error("L80196 : Error on response handling from basestation {} and command {}", basestation.getAddress(), com.describe(), e1);
            return;
        }
    }

    /**
     * Runs under frameLock and only while the request's state is active. It adds the frame's
     * transmission time to the counter and then lets the request data handle the frame.
     * TransmissionRequestAddException is rethrown as is, and any other exception is wrapped in
     * PricerRuntimeException.
     */
    private void addForTransmission(Frame frame) throws TransmissionRequestAddException {
        frameLock.lock();
        try {
            frame.getRequest().executeIfState(PLFTRequestState::isActive, () -> {
                if (frame.getTransmissionTime() != 0L) {
                    transmissionTimeCounter.addTransmissionTime(frame.getTransmissionTime());
                    log.debug("L44874 : {} Transmission time for received frame: {} \u00b5s", frame.getRequest().getBarcode(), frame.getTransmissionTime());
                } else {
                    // This shouldn't happen, if we set transmission time it should always have been > 0
                    log.debug("L44875 : {} Internal error: Zero transmission time. ", frame.getRequest().getBarcode());
                }
                frame.getRequest().getData().handleResponse(frame);
            });
        } catch (Exception e) {
            if (e instanceof TransmissionRequestAddException) {
                throw (TransmissionRequestAddException) e;
            } else {
                log.debug("L44406 : Unexpected exception type:", e);
                throw new PricerRuntimeException("Unexpected exception type", e);
            }
        } finally {
            frameLock.unlock();
        }
    }

    public CommunicationPort getPort() {
        return comPort;
    }

    @Override
    public boolean accepts(TransmissionInfo info) {
        // Returns false only when the basestation is not IRREADY or infra commands own it. After
        // that the masks, the optional false ack test, any due calibration and the wakeup are
        // queued in this order, and the method returns true.
        if (!canSendIr()) {
            return false;
        }

        TransmissionConduit conduit = info.getConduit();
        TrxGroup group = conduit.getTrxGroup();
        // Masks go out before any frame so that the test frames, calibration and wakeup all use
        // this group's transceivers.
        sendMasks(group);

        if (systemParameters.getBoolean(SystemParameters.FA_PERFORM_FALSE_ACK_TEST_EVERY_TRANSMISSION)
                && systemParameters.getInt(SystemParameters.FA_NOF_FALSE_ACK_FRAMES) > 0) {
            sendFalseAckTest();
            try {
                // Blocks the calling thread until the last test frame's reply arrives. An
                // interrupt ends the wait early, and the statistics then hold whatever was counted
                // so far.
                falseAckSemaphore.acquire();
            } catch (InterruptedException e) {
                log.trace("L67451 : Interrupted.");
            }
            // The job takes its own copy of the totals now, so a later reset of falseAckStats does
            // not change what gets stored.
            BackgroundJobDispatcherImpl.getSingleton()
                    .addBackgroundJob(new FalseAckTestStatJob(info.getTrxGroup(), falseAckStats.getTotalFrames(), falseAckStats.getFalseAcks()));
            conduit.setFalseAckStats(falseAckStats);
        }

        // Calibration needs the expanded group's masks. The group's own masks are queued again
        // right after the calibration chain so that the wakeup below goes out on the original
        // group.
        if (calibrationService.isCalibrationDue(conduit)) {
            TrxGroup expandedGroup = calibrationService.expandGroup(group);
            sendMasks(expandedGroup);
            enqueue(IRCalibrationCommandChain.forCalibration(expandedGroup));
            sendMasks(group);
        }

        log.debug("A66102 : Sending wakeup in trx group: {} for protocol: {}", info.getTrxGroup(), conduit.getProtocolSpecification());
        // The callback sets wakeupSent when the command runs it, which makes isBusy true until
        // transmit or reset clears it.
        IRWakeupCmd wakeupCmd = new IRWakeupCmd(basestation, conduit.generateFrames(basestation), () -> wakeupSent = true);
        enqueue(wakeupCmd);

        return true;
    }

    private void sendMasks(TrxGroup group) {
        enqueue(new IRTxMaskCmd(basestation, group.toBitmask()));
        // The receive mask is built from the transceiver list of the engine the basestation
        // returns, not from this.transceivers directly.
        byte[] portMask = buildPortMask(basestation.getIRTransmissionEngine().getTransceivers());
        enqueue(new IRRxMaskCmd(basestation, portMask));
    }

    /**
     * All 16 bytes start as 0xFF, and each transceiver clears one bit: byte port / 8 + 4 * cable,
     * bit port % 8. So each cable spans 4 bytes, or 32 ports. For port 10 on cable 1, byte 5 bit 2
     * is cleared and mask[5] goes from 0xFF to 0xFB.
     */
    private byte[] buildPortMask(List<Transceiver> transceivers) {
        byte[] mask = new byte[16];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = (byte) 0xFF;
        }
        for (Transceiver t : transceivers) {
            int port = t.getTransceiverAddress().getPortNo();
            int cable = t.getTransceiverAddress().getCableIndex();
            mask[port / 8 + 4 * cable] &= ~(1 << (port % 8));
        }
        return mask;
    }

    @Override
    public boolean transmitWithRetries(TransmissionInfo info, int nofRetries) {
        TransmissionConduit conduit = info.getConduit();
        log.debug("L46242 : Sending extended wakeup in trx group: {} for protocol: {}, duration: {}", info.getTrxGroup(),
                conduit.getProtocolSpecification(), nofRetries);
        IRWakeupCmd wakeupCmd = new IRWakeupCmd(basestation, conduit.generateExtendedWakeupFrames(nofRetries), () -> wakeupSent = true);
        enqueue(wakeupCmd);
        return true;
    }

    public int queueSize() {
        return requestQueue.size();
    }

    @Override
    public void stop() {
        if(recoverThread != null) {
            recoverThread.setRunning(false);
            recoverThread.interrupt();
        }

        if (transmitter != null) {
            transmitter.stop();
            if (transmitterThread != null) {
                transmitterThread.interrupt();
            }
        }

        CommunicationPort port = getPort();
        if (port != null) {
            port.disconnect();
        }
    }

    /**
     * A stored transceiver matches when it is equal or has the same hardware id. Only the first
     * match is replaced, after its location is copied from the database. A null or unmatched
     * argument changes nothing.
     */
    public void updateTransceiver(Transceiver trx) {
        if (trx != null) {
            ListIterator<Transceiver> it = this.transceivers.listIterator();
            while (it.hasNext()) {
                Transceiver internalTrx = it.next();
                if (internalTrx.equals(trx)) {
                    refreshLocation(trx);
                    it.set(trx);
                    break;
                } else if (internalTrx.getHardwareID().equals(trx.getHardwareID())) {
                    refreshLocation(trx);
                    it.set(trx);
                    break;
                }
            }
        }
    }

    /**
     * Sets the location entity of the given transceiver from the
     * stored transceiver with the same hardware id.
     *
     * @param trx
     */
    protected void refreshLocation(Transceiver trx) {
        // A new DAO is made for each call. The stored row found by hardware id supplies the
        // location entity.
        InfraTransceiverDAO dao = new InfraTransceiverDAO();
        Transceiver current = dao.getTrxByHwId(trx.getHardwareID());
        trx.setLocationEntity(current.getLocationEntity());
    }

    /**
     * Test frames arrive as FIRST, then FALSE_ACK_FRAME, then LAST. The first one resets the
     * statistics, and every test frame adds to the total. An ack on a test frame counts as a false
     * ack. With 5 frames, 2 of them acked, the total is 5 and the false acks 2. The last frame
     * releases the semaphore that accepts waits on.
     */
    private boolean handleFalseAck(Frame frame, boolean ack) {
        if (frame.getType() == FrameType.FALSE_ACK_FRAME || frame.getType() == FrameType.FALSE_ACK_FIRST_FRAME
                || frame.getType() == FrameType.FALSE_ACK_LAST_FRAME) {
            if (frame.getType() == FrameType.FALSE_ACK_FRAME) {
                log.trace("L67452 : False ack frame received.");
            } else if (frame.getType() == FrameType.FALSE_ACK_FIRST_FRAME) {
                falseAckStats.reset();
            }
            falseAckStats.incrementTotalFrames();
            if (ack) {
                falseAckStats.incrementFalseAcks();
                log.debug("D26425 : False Ack received.");
            }
            if (frame.getType() == FrameType.FALSE_ACK_LAST_FRAME) {
                falseAckSemaphore.release();
                log.info("I26453 : False Ack level: {} test info: {}", falseAckStats.getFalseAckPercentage(), falseAckStats);
            }
            return true;
        }
        return false;
    }

    private boolean evaluateResponse(Frame frame) {
        PLFTRequest request = frame.getRequest();

        // The ack is true/false, and it might not be an
        // ack at all since a nack expects no response.

        boolean ack = frame.hasErrorFlag();
        log.debug("D26027 : {} Response received at PLFT for frame: {} - {}", request != null ? request.getBarcode() : "ESL: [non-esl transmisn]",
                frame.getId(), ack);
        // When generation is on, (int) (Math.random() * 100) gives 0–99. With a percentage of 5,
        // the draws 0–4 force an ack on about one frame in twenty, whatever the real flag says.
        if (systemParameters.getBoolean(SystemParameters.FA_GENERATE_FALSE_ACKS) && ((int) (Math.random() * 100) < systemParameters.getInt(SystemParameters.FA_FALSE_ACK_PERCENTAGE))) {
            log.debug("D26451 : False Ack Generated for frame {}, PLBarcode : {} {}", frame::getId, () -> (request != null ? request.getBarcode() : "non-esl transmission"),
                    () -> ack);
            log.debug("D26452 : Response received at PLFT (after false ack) for frame {}, PLBarcode : {} {}", frame::getId,
                    () -> (request != null ? request.getBarcode() : "non-esl transmission"), () -> ack);
            return true;
        }
        return ack;
    }

    @SuppressWarnings("deprecation")
    private void sendFalseAckTest() {
        // The start frame is queued ahead of the test frames, so the basestation sends them in
        // that order.
        Frame start = createStartFrame();
        enqueue(new IRTransmissionCmd(start));
        List<Frame> falseAckFrames = createFalseAckFrames(systemParameters.getInt(SystemParameters.FA_NOF_FALSE_ACK_FRAMES));
        for (Frame frame : falseAckFrames) {
            enqueue(new IRTransmissionCmd(frame));
        }
    }

    @SuppressWarnings("deprecation")
    private Frame createStartFrame() {
        byte[] payload = PLFrameSpecification.buildPingFrame(1L, (byte)0);
        byte[] frameBytes = BasestationFrameSpecification.buildTagFrame(payload, TagId.START_CONTINUOUS_FRAME, (byte)0);

        return new Frame(frameBytes);
    }

    @SuppressWarnings("deprecation")
    private List<Frame> createFalseAckFrames(int repeats) {
        List<Frame> frames = new ArrayList<>();
        if (repeats <= 0) {
            return frames;
        }
        for (int i = 0; i < repeats; ++i) {
            byte[] payload = PLFrameSpecification.buildPingFrame(2L, (byte)0);
            Frame frame = new Frame(payload, FrameType.FALSE_ACK_FRAME);
            // Each ping payload is wrapped in a SINGLE_FRAME tag frame, which replaces the frame's
            // data.
            frame.setData(BasestationFrameSpecification.buildTagFrame(frame.getData(), TagId.SINGLE_FRAME, (byte)0));
            frames.add(frame);
        }
        // Mark the beginning and the end of the sequence
        // (FALSE_ACK_FRAME is used for all other frames).
        frames.get(0).setType(FrameType.FALSE_ACK_FIRST_FRAME);
        frames.get(repeats - 1).setType(FrameType.FALSE_ACK_LAST_FRAME);

        return frames;
    }

    /**
     * Builds a new set each call from the assigned transceivers, so callers can change it freely.
     */
    public Set<Transceiver> getAssignedTransceivers() {
        return transceivers.stream().filter(Transceiver::isAssigned).collect(Collectors.toSet());
    }

    /**
     * Returns false without queuing while IR owns the basestation. When infra already owns it, the
     * command is queued and ownership stays with infra until releaseInfraOccupancy or
     * startTransmission.
     */
    public boolean sendInfraCommand(IRCommand infraCommand) {
        if (bsOccupancy.tryOccupy(BsOccupant.Infra)) {
            enqueue(infraCommand);
            return true;
        } else {
            return false;
        }
    }

    public void releaseInfraOccupancy() {
        bsOccupancy.release(BsOccupant.Infra);
    }

    public Transceiver removeTransceiver(TransceiverAddress address) {
        // Removes and returns the first transceiver with an equal address, or null if none has it.
        for (Iterator<Transceiver> it = transceivers.iterator(); it.hasNext(); ) {
            Transceiver transceiver = it.next();
            if (transceiver.getTransceiverAddress().equals(address)) {
                it.remove();
                return transceiver;
            }
        }
        return null;
    }

    @Override
    public void open() throws BsConnectionException {
        // Reuses the port start created, so start must have run first.
        comPort.reconnect();
    }

    /**
     * @return true if an assigned transceiver of TRX50 type or later is present
     */
    public boolean hasTrx50Transceiver() {
        return findTrx50Transceiver() != null;
    }

    /**
     * Find the software id of the assigned TRX50 transceivers. Use the
     * lowest version if multiple TRX50s are connected
     */
    public String getTrx50SoftwareId() {
        // Starts from the first match and then scans all of them for the lowest parsed version.
        // For versions 12, 9 and 15, the id of the one at 9 is returned. If parsing throws, the
        // best id found so far is returned.
        Transceiver trx = findTrx50Transceiver();
        if (trx == null) {
            return null;
        }
        TRX50FWFileFilter filter = new TRX50FWFileFilter();

        String trx50ID = trx.getSoftwareID();
        try {
            int oldestSW = filter.getSoftwareVersion(trx.getSoftwareID());
            for (Transceiver t : findTrx50Transceivers()) {
                int swVersion = filter.getSoftwareVersion(t.getSoftwareID());
                if (swVersion < oldestSW) {
                    oldestSW = swVersion;
                    trx50ID = t.getSoftwareID();
                }
            }
        } catch (Exception e) {
            log.error("L90198 : Couldn't get TRX50 SW version", e);
        }
        return trx50ID;
    }

    private Transceiver findTrx50Transceiver() {
        // Par type 18 and above is the range these two finders treat as this transceiver kind.
        return getAssignedTransceivers().stream().filter(l -> l.getParType() >= 18)
                .findFirst().orElse(null);
    }

    private List<Transceiver> findTrx50Transceivers() {
        return getAssignedTransceivers().stream().filter(l -> l.getParType() >= 18)
                .collect(Collectors.toList());
    }

    /**
     * @return true if all of this basestations transceivers are in the application state
     */
    public boolean allInApplicationState() {
        // The first transceiver not in APPLICATION returns false and leaves the fail counter as it
        // is. An empty list counts as all in application and clears the counter.
        for (Transceiver trx : transceivers) {
            if (trx.getState() != TransceiverState.APPLICATION) {
                return false;
            }
        }
        recoverFailCounter.clear();
        return true;
    }

    public void startRecoverThread(boolean forced) {
        // At most one recover thread runs per engine, and a new one is made only when none exists
        // or the last one has stopped. The forced flag is passed to it unchanged.
        if (recoverThread == null || !recoverThread.isRunning()) {
            recoverThread = new IRBsRecoverThread(basestation, "RecoverThread - " + basestation.getName(), forced);
            recoverThread.start();
        }
    }

    public void interruptTransmitter() {
        transmitterThread.interrupt();
    }

    /**
     * failCount drives rebootIfNeeded's choice between escalation steps. failedTransceivers keeps
     * every transceiver already seen failing until clear empties it.
     */
    public class RecoverFailCounter {

        private List<Transceiver> failedTransceivers = new ArrayList<Transceiver>();

        private byte failCount = 0;
        private boolean failed = false;

        public void incrementFailCount() {
            ++failCount;
        }

        public void markFailed() {
            failed = true;
            ++failCount;
        }

        private void reset() {
            failCount = 0;
            failed = false;
        }

        protected void clear() {
            reset();
            failedTransceivers.clear();
        }

        /**
         * @return true if there are new failed transceivers
         */
        public boolean updateFailedTransceivers() {
            boolean hasNewFailedTransceivers = false;
            // A transceiver failing for the first time resets failCount and failed, so escalation
            // starts over at a transceiver reboot for it. Transceivers already in the list do not
            // reset anything.
            for (Transceiver trx : transceivers) {
                if (trx.getState() != TransceiverState.APPLICATION) {
                    if (!failedTransceivers.contains(trx)) {
                        failedTransceivers.add(trx);
                        reset();
                        hasNewFailedTransceivers = true;
                    }
                }
            }
            return hasNewFailedTransceivers;
        }

        public byte getFailCount() {
            return failCount;
        }

        public boolean isFailed() {
            return failed;
        }
    }

    /**
     * Reboots the transceivers, or the basestation, depending on the
     * recover fail count and on whether new transceivers have failed.
     *
     * @return true if a reboot was started otherwise false
     */
    public boolean rebootIfNeeded() {
        log.info("L90117 : check if reboot is needed for BS {}", basestation.getBasestationAddress());
        // Traced by failCount: at 0 the transceivers are rebooted without booting the basestation
        // firmware, and the count becomes 1. At 1 the basestation is booted and markFailed raises
        // it to 2. At 2 or more with no new failures, nothing is done and false is returned. A new
        // failure resets the count to 0 first.
        if (getRecoverFailCounter().updateFailedTransceivers() || getRecoverFailCounter().getFailCount() < 2) {
            // reset needed if trx switched
            // or failed once, after that reboot basestation

            if (getRecoverFailCounter().getFailCount() < 1) {
                // Try to reboot trx without booting basestation firmware
                sendInfraCommand(new BsBootTRXCommandChain(basestation, true));
                basestation.getStateListener().update(BasestationState.APPLICATION);
                getRecoverFailCounter().incrementFailCount();
                return true;
            } else if (getRecoverFailCounter().getFailCount() < 2) {
                // Try to reboot trx, with boot the basestation firmware
                BasestationProxyImpl.getInstance().bootBasestation(basestation);
                getRecoverFailCounter().markFailed();
                return true;
            }
        }
        return false;
    }

    public boolean hasSentFrames() {
        return sentFrames.getSize() > 0;
    }

    public boolean hasPendingWork() {
        // The read lock cannot be taken while the Transmitter is inside a send loop, so the sizes
        // are read between send loops rather than during one.
        sendLock.readLock().lock();
        try {
            return queueSize() > 0 || hasSentFrames();
        } finally {
            sendLock.readLock().unlock();
        }
    }

    /**
     * @return true if the sent frames are older than one minute
     */
    public boolean isSentFramesStale() {
        // Stale means the oldest entry is more than 60,000 ms old. Created at 1,000 and checked at
        // 61,001, the sum 61,000 is less than the current time, so the result is true.
        return sentFrames.getOldestCreationTime() + 60000 < System.currentTimeMillis();
    }

    /**
     * Marks the basestation as faulty and starts the recover thread.
     */
    @SuppressWarnings("deprecation")
    public void setFaulty() {
        // The state change is made under frameLock, so it cannot fall between steps of
        // addForTransmission. The recover thread that follows is not forced.
        frameLock.lock();
        try {
            getBasestation().getStateListener().update(BasestationState.FAULTY);
        } finally {
            frameLock.unlock();
        }

        startRecoverThread(false);
    }

    @Override
    public void addTransceiver(Transceiver transceiver) {
        transceivers.add(transceiver);
    }

    @Override
    public List<Transceiver> getTransceivers() {
        // Returns a copy wrapped read-only, so callers neither see later changes nor can make any.
        return Collections.unmodifiableList(new ArrayList<>(transceivers));
    }

    @SuppressWarnings("deprecation")
    @Override
    public Basestation getBasestation() {
        return basestation;
    }

    @Override
    public boolean isBusy() {
        return wakeupSent;
    }

    public boolean isRebootPending() {
        return rebootPending;
    }

    public void setRebootPending(boolean rebootPending) {
        this.rebootPending = rebootPending;
    }

    public void setRecoverAllowed(boolean recoverAllowed) {
        this.recoverAllowed = recoverAllowed;
    }

    public boolean isRecoverAllowed() {
        return recoverAllowed;
    }

    public RecoverFailCounter getRecoverFailCounter() {
        return recoverFailCounter;
    }

    /**
     * Drops every command still waiting in the request queue.
     */
    public void clearQueue() {
        int dropped = 0;
        // waitForElement(0) is used to take commands without waiting, until it returns null.
        // Commands taken here are only counted, never sent.
        while (requestQueue.waitForElement(0) != null) {
            ++dropped;
        }
        log.debug("L90210 : {} dropped {} queued commands", basestation.getName(), dropped);
    }

    /**
     * Forgets the frames waiting for a response, and frees the basestation from IR so that infra
     * commands can be queued again.
     */
    public void reset() {
        // The sent map is emptied before IR occupancy is released, so the next owner starts with
        // no replies pending.
        sentFrames.removeEntriesOlderThan(Long.MAX_VALUE);
        wakeupSent = false;
        releaseIrOccupancy();
    }

    /**
     * A recovery runs the startup again, so transmission is started anew when it is done.
     */
    public void prepareRecovery() {
        startupPhase = true;
    }

    /**
     * Ends the startup phase and frees the basestation from infra commands, so IR transmission can
     * take it.
     */
    public void startTransmission() {
        // Releasing infra occupancy is what lets canSendIr claim the basestation for IR
        // afterwards.
        startupPhase = false;
        started = true;
        releaseInfraOccupancy();
    }

    public boolean isStartupPhase() {
        return startupPhase;
    }

    public boolean isStarted() {
        return started;
    }

    public void setNewFirmwareAvailable(boolean newFirmwareAvailable) {
        this.newFirmwareAvailable = newFirmwareAvailable;
    }

    public void setUpgradeInProgress(boolean upgradeInProgress) {
        this.upgradeInProgress = upgradeInProgress;
    }

    public boolean isTrxUpgradeNeeded() {
        // An upgrade is reported only while new firmware is known and no upgrade is already
        // running.
        return newFirmwareAvailable && !upgradeInProgress;
    }

    public void setFirmwareSelfLoaded(boolean firmwareSelfLoaded) {
        this.firmwareSelfLoaded = firmwareSelfLoaded;
    }

    public boolean isTrxFirmwareLoaded() {
        return firmwareSelfLoaded;
    }

    /**
     * @return true while a transceiver is still in its boot state
     */
    public boolean isLoadingTransceivers() {
        // Scans a copy of the list, so transceivers added or removed meanwhile do not affect this
        // pass.
        for (Transceiver trx : getTransceivers()) {
            if (trx.getState() == TransceiverState.BOOT) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the transceiver groups (subcells) that this basestation serves
     */
    public List<TrxGroup> getSubcells() {
        // The group service is looked up on each call. A group belongs here when its basestation
        // equals this one.
        return PricerApplicationContextHolder.getBean(TrxGroupService.class).getAllTrxGroups().stream()
                .filter(group -> basestation.equals(group.getBasestation())).collect(Collectors.toList());
    }

    public BootState getBootState() {
        return bootState;
    }

    /**
     * Whether the basestation firmware has been booted since the engine was created.
     */
    public static class BootState {
        /**
         * Volatile so that a flag set on one thread is seen at once by the others. The class
         * offers no way to clear it.
         */
        private volatile boolean booted = false;

        public boolean isBooted() {
            return booted;
        }

        public void setBooted() {
            booted = true;
        }
    }

    /**
     * Stores one row per finished false ack test with the group key and both counts, all captured
     * when the job is made. The date column is left NULL.
     */
    private static class FalseAckTestStatJob implements BackgroundJob {

        private final TrxGroup trxGroup;
        private final int framesSent;
        private final int falseAcksReceived;

        @Override
        public String getSimpleSQL() {
            return "INSERT INTO `pricer`.`false_ack_test_stat`(`TRXGROUP`,`FRAMES_SENT`,`FALSE_ACKS_RECEIVED`,`DATE`)"
                    + " VALUES ( '" + trxGroup.toKeyString() + "','" + framesSent + "','" + falseAcksReceived
                    + "',NULL);";
        }

        @ConstructorProperties({"trxGroup", "framesSent", "falseAcksReceived"})
        public FalseAckTestStatJob(TrxGroup trxGroup, int framesSent, int falseAcksReceived) {
            this.trxGroup = trxGroup;
            this.framesSent = framesSent;
            this.falseAcksReceived = falseAcksReceived;
        }
    }

    /**
     * This class is responsible for taking frames from
     * the PLFTs request queue and send the to the basestation
     * and insert them into the sentToBasestation map.
     */
    class Transmitter implements Runnable {

        private boolean running = true;

        private final PricerBlockingQueue<IRCommand> queue;
        private final TransferMap<Integer, IRCommand> sentFrames;
        private final CommunicationPort comPort;
        private final IRTransmissionEngine engine;

        private final ReentrantReadWriteLock.WriteLock writeLock;

        /**
         * Touched only by the transmitter thread, through nextFrameId.
         */
        private int frameCounter = 0;

        void stop() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    // The 200 ms limit makes an idle loop recheck running at least that often, so
                    // stop takes effect without new work.
                    IRCommand command = queue.waitForElement(200);
                    // Try-with-resources closes each taken command after its send loop, and skips
                    // close when the wait returned null.
                    try (IRCommand closedCommand = command) {
                        if (command != null && command.isComplete()) {
                            log.trace("L80178 : Frame to transmit: {}", command.describe());
                            try {
                                writeLock.lock();
                                // The write lock is held while a command keeps reporting complete,
                                // and it is sent again each time. After each send, a lost
                                // connection marks the basestation faulty unless the loop is
                                // stopping. Otherwise a retryable command generates its next
                                // frame.
                                while (command.isComplete()) {
                                    sendFrame(command);

                                    if (!engine.isConnected()) {
                                        if (running) {
                                            engine.setFaulty();
                                        }
                                    } else if (command.isRetryable()) {
                                        command.generateFrame();
                                    }
                                }
                            } finally {
                                writeLock.unlock();
                            }
                        }
                    }
                } catch (InfrastructureFailure | PricerRuntimeException e) {
                    // Any failure while the loop is running marks the basestation faulty, which
                    // starts recovery. Failures after stop are dropped silently.
                    if (running) {
                        log.error("L90116 : Received an error transmitting to BS " + e.getMessage(), e);
                        engine.setFaulty();
                    }
                } catch (Exception e) {
                    if (running) {
                        log.error("L80177 : Received an error transmitting to BS: {}", e.getMessage(), e);
                        engine.setFaulty();
                    }
                }

            }
        }

        /**
         * The id is set and the command is put in the sent map before the bytes go out, so a reply
         * that comes back at once still finds its command. The transmit time is stamped only after
         * send returns.
         */
        private void sendFrame(IRCommand com) throws IllegalStateException, InfrastructureFailure {
            try {
                IRFrame frameToSend = com.buildFrame();
                // Set new frame id onto the frame before it is sent.
                frameToSend.setSequence(nextFrameId());
                Integer frameId = frameToSend.getSequence();
                String frameDescription = com.describe();
                // Only enabled commands wait for a reply. Commands that are not enabled never
                // enter the map, so any reply to them is logged as unknown.
                if (com.getEnabled()) {
                    log.trace("L80202 : adding id: {} to sentToBasestation map.", frameId);
                    sentFrames.put(frameId, com);
                }
                if (log.isDebugEnabled()) {
                    Frame frame = com.getFrame();
                    if (frame != null) {
                        PLFTRequest request = frame.getRequest();
                        ValidESLBarcode barcode = null;
                        long requestId = 0;
                        if (request != null) {
                            barcode = request.getBarcode();
                            requestId = request.getId();
                        }
                        log.debug("L66101 : {} Sending frame id: {} for PLFTRequest id: {}, sent with id: {}", barcode, frame.getId(), requestId, frameId);
                    } else {
                        log.debug("L80164 : port " + comPort.getAddress() + " : " + frameDescription + " sent with id: " + frameId);
                    }
                }
                // Plain frame transmissions count as IR frames, and every other command, such as
                // masks, wakeups and chains, counts as misc.
                if (com instanceof IRTransmissionCmd) {
                    serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTED_IR_FRAMES, transmittedIrFrames.incrementAndGet());
                } else {
                    serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTED_MISC_FRAMES, miscFrameCount.incrementAndGet());
                }
                comPort.send(frameToSend.getBytes());
                frameToSend.setTxTime(System.currentTimeMillis());

                /*
                 * Chained commands that are not kept in the sent map get no
                 * response from the basestation, so an empty response is
                 * injected to let the chain proceed.
                 */
                if (!com.getEnabled() && com.isChain() && (!com.asChain().isComplete())) {
                    try {
                        // We just fake the Ack sent from Basestation.
                        com.asChain().handleResponse(new byte[0]);
                    } catch (BadResponseException e) {
                        log.error("L80206 : Error occurred on BSCommand fake response injection: {}", e.getMessage(), e);
                    }
                }
            } catch (InterruptedException e) {
                log.error("L80180 : Received InterruptedException in Transmitter for {}", comPort.getAddress(), e);
                throw new InfrastructureFailure("Interrupted during sendFrame", e);
            }
        }

        /**
         * Returns the next frame id, counting from 0 to 254 and then starting over.
         * 
         * @return id the id.
         */
        private int nextFrameId() {
            // The ids run 0, 1, ..., 254: after 254 is returned the counter is 255, and the next
            // call resets it to 0. The ids thus stay inside the 0–255 range handleResponse reads
            // from byte 5.
            if (frameCounter == 255) {
                frameCounter = 0;
            }
            return frameCounter++;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @ConstructorProperties({"requestQueue", "sentToBasestation", "comPort", "irTransEngine", "sendFrameWriteLock"})
        public Transmitter(PricerBlockingQueue<IRCommand> que, TransferMap<Integer, IRCommand> sentToBasestation, CommunicationPort comPort, IRTransmissionEngine engine,
                           ReentrantReadWriteLock.WriteLock writeLock) {
            this.queue = que;
            this.sentFrames = sentToBasestation;
            this.comPort = comPort;
            this.engine = engine;
            this.writeLock = writeLock;
        }
    }

    /**
     * owner and occupied change together under this object's monitor. The current owner may occupy
     * again, and a release by anyone else is logged and ignored.
     */
    private class BsOccupancy {

        BsOccupant owner = BsOccupant.Free;
        boolean occupied = false;

        public synchronized boolean tryOccupy(BsOccupant newOwner) {
            // For example, with IR as owner, Infra gets false while IR gets true again. After IR
            // releases, either one may take it.
            if (occupied && owner != newOwner) {
                log.debug("L90090 : the bs is occupied with {}", owner);
                return false;
            }
            owner = newOwner;
            occupied = true;
            return true;
        }

        public synchronized void release(BsOccupant occupant) {
            if (owner == occupant) {
                owner = BsOccupant.Free;
                occupied = false;
            } else {
                log.trace("L90118 : the bs is occupied with {} and can't be released by {}", owner, occupant);
            }
        }

        public BsOccupant getOwner() {
            return owner;
        }

        public boolean isOccupied() {
            return occupied;
        }
    }

    /**
     * Free is used only as the released owner value, and it is never asked for through tryOccupy
     * in this class.
     */
    private enum BsOccupant {
        Infra,
        IR,
        Free;
    }
}
