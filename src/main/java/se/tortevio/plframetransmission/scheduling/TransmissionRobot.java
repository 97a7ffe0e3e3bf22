package se.tortevio.plframetransmission.scheduling;

import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTransmissionRobot;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.TrxGroup;

/**
 * Transmission Robot is the thread that is responsible for transmitting the requests
 * to a {@link TrxGroup}.
 */
public class TransmissionRobot {
	private final static Logger LOGGER = LogManager.getLogger(TransmissionRobot.class);

	public static final int POLL_INTERVAL_MS = 40;

	private final TransmissionCollector collector;
	private boolean interrupting;
	/**
	 * Information on currently transmitting transmission request.
	 */
	private TransmissionInfo currentInfo;
	/**
	 * Idle indicates if robot is waiting for new requests to transmit.
	 */
	private volatile boolean idle = true;
	/**
	 * Server status service updated with transmission details.
	 */
	private final ServerStatusServiceInternal statusService;
	/**
	 * Listener that should be notified when an ongoing interrupt is over.
	 */
	private TransmissionInterruptNotifier interruptNotifier;

	/**
	 * Scheduler used to decide what to transmit.
	 */
	private TransmissionScheduler scheduler;

	/**
	 * Semaphore used to signal that some transmission is ready.
	 */
	private Semaphore wakeSignal = new Semaphore(0);

	/**
	 * Thread managing the transmission process.
	 */
	private volatile Thread thread;

	/**
	 * Flag indicating that we should terminate.
	 */
	private volatile boolean terminating = false;

	public TransmissionRobot(ServerStatusServiceInternal serverStatusServiceInternal, TransmissionScheduler scheduler) {
		this.scheduler = scheduler;
		statusService = serverStatusServiceInternal;
		collector = new TransmissionCollector(serverStatusServiceInternal);
	}

	public void start() {
		thread = new Thread(this::loop);
		thread.setName("TransmissionRobot");
		thread.setPriority(Thread.NORM_PRIORITY + 2);
		thread.start();
		LOGGER.info("I26133 : Init: Transmission Robot created.");
	}

	public void terminate() {
		LOGGER.debug("L44515 : Terminating robot.");
		terminating = true;
		collector.interrupt();
		// The collector flag stops the frame loop, and the thread interrupt wakes a blocked
		// acquire() or sleep.
		thread.interrupt();
		try {
			// If the caller is interrupted while waiting, terminate() returns without waiting
			// further.
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * One permit means one transmit() followed by scheduleNext(). An interrupt while not
	 * terminating, or any other exception, keeps the thread alive and loops back to acquire().
	 */
	private void loop() {

		for (;;) {
			try {
				while (!terminating) {
					wakeSignal.acquire();
					transmit();
					scheduler.scheduleNext();
				}
				return;
			} catch (InterruptedException ie) {
				if (terminating) {
					LOGGER.debug("L44516 : Transmission robot interrupted. Returning.");
					return;
				}
				LOGGER.debug("L44476 : Transmission robot interrupted.");
			} catch (final Exception e) {
				LOGGER.error("E26134 : Transmission Robot Exception in startTransmission . {}", e.getMessage(), e);
			}
		}
	}

	/**
	 * Caller must hold a non-null currentInfo. The channel is released and idle set before a
	 * pending interrupt completes, so the notifier only sees a free robot.
	 */
	private synchronized void endTransmission() {

		LOGGER.debug("L26135 : Transmission Robot relinquishing channel : {}", currentInfo.getTrxGroup().getBasestation().getAddress());
		currentInfo.getTrxGroup().recordTransmissionEnd(currentInfo.getConduit().getProtocolSpecification());

		LOGGER.info("I26136 : --------------- Transmission Robot ending transmission for {} -----------------", currentInfo);

		currentInfo.getTrxGroup().getBasestation().getIRTransmissionEngine().releaseIrOccupancy();

		currentInfo = null;
		idle = true;
		if (interrupting) {
			finishInterruption();
		}
	}

	/**
	 * When the engine refuses the transmission, it is ended at once and false is returned.
	 */
	private synchronized boolean acquireChannel() {
		LOGGER.info("I26151 : --------------- Transmission Robot starting transmission for {} ----------------", currentInfo);

		if (false == currentInfo.getTrxGroup().getBasestation().getTransmissionEngine().accepts(currentInfo)) {
			LOGGER.info("I26137 : Channel not acquired for {}", currentInfo.getTrxGroup().getBasestation().getAddress());
			endTransmission();
			return false;
		}
		wakeSignal.drainPermits();
		return true;
	}

	private void transmit() {
		boolean acquired = false;
		try {
			if (!acquireChannel()) {
				return;
			}
			acquired = true;

			updateStatus();

			final Basestation basestation = currentInfo.getTrxGroup().getBasestation();
			LOGGER.debug("L80191 : BS : {} acquired.", basestation.getAddress());

			currentInfo.getTrxGroup().recordTransmissionStart(currentInfo.getConduit().getProtocolSpecification(),
					System.currentTimeMillis());
			
			LOGGER.debug("L26011 : TransmissionCollector collecting frames from conduit {}", currentInfo.getConduit().getProtocolSpecification());
			collector.collect(currentInfo);
			LOGGER.debug("L26138 : {} returned, {}", collector, interrupting ? "collector was interrupted": " no more requests to transmit");

			statusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_REQUEST_SNAPSHOT, null);

			// Keep collecting while the IR engine still has work pending
			final IRTransmissionEngine irTransmissionEngine = basestation.getIRTransmissionEngine();
			// Polls every POLL_INTERVAL_MS while the engine has work, collecting again unless an
			// interrupt is pending. It stops early if the base station leaves IRREADY.
			while (!terminating && irTransmissionEngine.hasPendingWork()) {
				// A wake-up here is ignored; the loop condition rechecks terminating.
				try {Thread.sleep(POLL_INTERVAL_MS);} catch (InterruptedException ie) {}

				if (!terminating && !interrupting) collector.collect(currentInfo);
				if (basestation.getState() != BasestationState.IRREADY) {
					LOGGER.warn("L78193 : Base station {} went down (state = {}) during transmission. Aborting transmission timer.", basestation.getName(), basestation.getState());
					break;
				}
			}
			
			basestation.getTransmissionEngine().transmit(currentInfo);	

			waitForEngineIdle();
			acquired = false;
			endTransmission();
		} finally {
			// After endTransmission() the status fields are blanked. If an exception escaped
			// earlier, the transmission is ended here first.
			if (acquired) {
				endTransmission();
			}
			updateStatus();
		}
	}

	private void waitForEngineIdle() {
		Basestation basestation = currentInfo.getTrxGroup().getBasestation();
		// Also stops once the base station leaves IRREADY, so a station going down cannot keep the
		// robot waiting.
		while (basestation.getIRTransmissionEngine().hasPendingWork() && basestation.getState() == BasestationState.IRREADY) {
			try {Thread.sleep(POLL_INTERVAL_MS);} catch (InterruptedException ie) {}

		}
	}

	private void updateStatus() {
		// Local copy, the field may be cleared by another thread while reading.
		TransmissionInfo info = currentInfo;
		// These defaults are what gets published while no transmission is current.
		String bsName = "";
		String trxName = "";
		String protocol = "";
		Long startedAt = 0L;
		TransmissionPriority prio = null;
		if (info != null) {
			bsName = info.getTrxGroup().getBasestation().getName();
			TrxGroup group = info.getConduit().getTrxGroup();
			if (group != null) {
				trxName = group.getTransceiverAddresses().stream().map(TransceiverAddress::getTrxAddressDB).collect(Collectors.joining(","));
			}

			protocol = info.getConduit().getProtocolSpecification().name();
			startedAt = info.getCreated().getTime();
			prio = info.getConduit().getSchedulingPriority();
		}
		statusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTING_BASESTATION, bsName);
		statusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMITTING_TRX_GROUP, trxName);
		statusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_PROTOCOL, protocol);
		statusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_START, startedAt);
		statusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_PRIORITY, prio);
	}

	private void finishInterruption() {
		LOGGER.info("L67957 : Transmission Robot interruption over.");
		collector.resume();
		interrupting = false;
		// The notifier is called once and then cleared, so a later interrupt needs its own.
		if (null != interruptNotifier) {
			interruptNotifier.notifyInterruptionOver();
			interruptNotifier = null;
		}
	}

	/**
	 * Interrupt the current transmission.
	 * When the interruption is over, the notifier is called if one is provided.
	 *
	 * @param notifier notifier to be called once interruption is completed, may be null if the
	 * caller does not care about when the interruption is over.
	 * @return true if the robot is already idle.
	 */
	public synchronized boolean interrupt(final TransmissionInterruptNotifier notifier) {
		if (interrupting) {
			LOGGER.info("L67956 : Transmission Robot already interrupted.");
			// A repeated interrupt keeps the first notifier; the notifier passed this time is not
			// stored.
			return idle;
		} else if (idle) {
			// Robot is idle, no need to wait for interruption
			return true;
		} else {
			interrupting = true;
			interruptNotifier = notifier;
			collector.interrupt();
			// Wakes the robot thread out of its poll sleeps and the collector's queue-full sleep.
			thread.interrupt();
			LOGGER.info("I26150 : Transmission Robot interrupt initiated.");
			return false;
		}
	}

	/**
	 * Return true if Transmission Robot is currently busy processing transmission requests, otherwise false.
	 */
	public synchronized boolean isBusy() {
		return !idle;
	}

	/**
	 * Check if robot is currently transmitting to a trxGroup.
	 * @return true if transmitting
	 */
	public boolean isTransmitting() {
		// Reads the volatile flag without locking; otherwise it is the same as isBusy().
		return !idle;
	}

	/**
	 * Begin transmitting the specified transmission.
	 * Throws an exception if the robot is already transmitting.
	 * @param info information about what to transmit.
	 */
	public synchronized void beginTransmission(TransmissionInfo info) {
		if (info == null || info.getConduit() == null) throw new IllegalArgumentException ("Transmission info must be set.-");
		if (!idle) throw new IllegalStateException("Transmission still ongoing, unable to restart. Please interrupt robot before restarting");
			
		currentInfo = info;
		idle = false;
		interrupting = false;
		collector.resume();
		// Wakes loop() from acquire().
		wakeSignal.release();
	}
	
	/**
	 * Get info about the current transmission
	 * @return the current transmission info, or null if none
	 */
	public TransmissionInfo getTransmissionInfo() {
		return currentInfo;
	}

	public TrxGroup getTrxGroup() {
		TransmissionInfo info = currentInfo;
		if (info != null) {
			return info.getTrxGroup();
		}
		return null;
	}

	public DiagnosticsInfoTransmissionRobot getDiagnostics() {
		try {
			String transmissionInfo = "";
			// A time of 0 marks that no transmission is current.
			DiagnosticsInfoTime time = new DiagnosticsInfoTime(0L);
			if (currentInfo != null) {
				transmissionInfo = currentInfo.getConduit().toString();
				time = new DiagnosticsInfoTime(currentInfo.getCreated().getTime());
			}
			return new DiagnosticsInfoTransmissionRobot(interrupting, transmissionInfo, time, idle,
					System.identityHashCode(wakeSignal), terminating);
		} catch (RuntimeException e) {
			// Any runtime failure while reading state is returned as a stack trace instead of
			// being thrown.
			return new DiagnosticsInfoTransmissionRobot(ExceptionUtils.getFullStackTrace(e));
		}
	}

	@Override
	public String toString() {
		return "TransmissionRobot(transmissionInfo=" + getTransmissionInfo() + ")";
	}
}
