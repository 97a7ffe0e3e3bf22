/*
 * Thread that keeps trying to recover one FAULTY basestation, pausing between passes and stopping
 * once the state is anything else. Subclasses supply the recovery steps through retryRecovery and
 * recover.
 */
package se.tortevio.infrastructure.basestation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.jpa.entity.infra.Basestation;

abstract public class BsRecoverThread extends Thread {
	private static final Logger log = LogManager.getLogger(BsRecoverThread.class);

	private boolean running = true;
	protected Basestation basestation;
	private boolean reconnect = false;
	/**
	 * 2 * 60 * 1000 + 30 * 1000 = 150000 ms, two and a half minutes.
	 */
	private static final int RECOVER_INTERVAL = 2 * 60 * 1000 + 30 * 1000; 
	public BsRecoverThread(Basestation basestation, String name, boolean reconnect) {
		super(name);
		this.basestation = basestation;
		this.reconnect = reconnect;

	}
	/**
	 * 
	 * {@inheritDoc}
	 */
	public void run() {
		boolean firstAttempt = true;

		while(running) {
			try {
				// Each pass prepares recovery, then reconnects if so constructed, else retries on
				// a positive fail count, else calls recover, passing true only the first time.
				if(basestation.getState() == BasestationState.FAULTY) {
					basestation.getIRTransmissionEngine().prepareRecovery();
					if (reconnect){
						basestation.getTransmissionEngine().reconnect();
					}else if(basestation.getFailCount().intValue() > 0) {				
						retryRecovery();
					}else {
						recover(firstAttempt);
						firstAttempt = false;
					}
				} else {
					// One more interval of sleep follows before the loop ends.
					running = false;
					reconnect =false;
				}

				try {
					Thread.sleep(RECOVER_INTERVAL);
				} catch (InterruptedException e) {
					if(running) 
						log.warn("W90095 : problem with waiting for next time of recover try.", e);
				}
			}catch(RuntimeException e) {
				// A runtime failure skips that pass's sleep, so the next pass begins immediately.
				log.error("L44558 : Recovery Thread caught Runtime Exception, continuing.", e);
			}

		}

	}

	protected abstract void retryRecovery();

	protected abstract void recover(boolean isFirst);

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}


}
