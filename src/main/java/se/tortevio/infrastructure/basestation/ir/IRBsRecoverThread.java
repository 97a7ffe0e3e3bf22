/*
 * IR-specific recovery steps for one basestation, plugged into BsRecoverThread, which decides when
 * recover and retryRecovery run. recover first reconnects the communication port if it is down,
 * clearing the queue before opening it. A failed reconnect is logged, with the exception only when
 * logErrors is set, and skips the rest of that round. Otherwise recover interrupts any busy
 * transmission, clears the queue, resets the engine and queues an IRBsStatusCmd to test the
 * basestation. retryRecovery interrupts and clears the queue too, then reboots the basestation
 * through the proxy and resets its fail count.
 */
package se.tortevio.infrastructure.basestation.ir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.basestation.BasestationProxyImpl;
import se.tortevio.infrastructure.basestation.BsConnectionException;
import se.tortevio.infrastructure.basestation.BsRecoverThread;
import se.tortevio.infrastructure.basestation.ir.commands.IRBsStatusCmd;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;

public class IRBsRecoverThread extends BsRecoverThread {
	private static final Logger logger = LogManager.getLogger(IRBsRecoverThread.class);

	public IRBsRecoverThread(Basestation basestation, String transceiver, boolean logErrors) {
		super(basestation, transceiver, logErrors);
	}

	@Override
	protected void retryRecovery()
	{
		interruptTransmission();
		basestation.getIRTransmissionEngine().clearQueue();
		BasestationProxyImpl.getInstance().bootBasestation(basestation);
		basestation.resetFailCount();
	}

	@Override
	protected void recover(boolean logErrors) {
		boolean performBSInfoTest = true;

		if (!basestation.getIRTransmissionEngine().getPort().isConnected()) {
			try {
				basestation.getIRTransmissionEngine().clearQueue();
				basestation.getIRTransmissionEngine().open();
			} catch (BsConnectionException bce) {
				if (logErrors) {
					logger.warn(
							"W90100 : {} problem in reconnecting communication port during recovery",
							basestation.getBasestationAddress(), bce);
				} else {
					logger.warn(
							"W90111 : {} problem in reconnecting communication port during recovery",
							basestation.getBasestationAddress());
				}
				performBSInfoTest = false;
			}
		}

		if (performBSInfoTest) {

			interruptTransmission();
			logger.debug("D90092 : Recovery Thread Add status command of BS check");
			basestation.getIRTransmissionEngine().clearQueue();
			resetEngine();

			basestation.getIRTransmissionEngine().sendInfraCommand(new IRBsStatusCmd(basestation));

		}
	}

	private void interruptTransmission() {
		if (basestation.getIRTransmissionEngine().isBusy()) {
			try {
				TransmissionScheduler ts = PricerApplicationContextHolder.getBean(TransmissionScheduler.class);
				// The scheduler is asked for the next transmission only when it has pending ones,
				// but the five-second sleep runs whenever the engine is busy.
				if (ts.hasPendingTransmissions()) {
					ts.scheduleNext();
				}
				logger.info("I90148 : Recovery Thread sent Transmission interrupt");
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
				// An interrupt during the wait is logged, and recovery goes on with the next step.
				logger.error("E90147 : Recovery Thread IR stop sleep was interrupted", ie);
			}
		}

	}

	private void resetEngine() {
		basestation.getIRTransmissionEngine().reset();
	}
}
