/*
 * Runs back-office commands on one background thread. At startup it calls processIncompleted once,
 * then loops forever, taking one semaphore permit per call to process(). Permits are added by
 * initSemaphore and releaseSemaphore, so the available permit count is the queue length. Each step
 * publishes the queue length, an in-progress flag and a start time to the server status service.
 * The thread stops when interrupted, as stopThread does on bean destruction.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.Semaphore;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.server.ServerStatusServiceInternal;

@Component("BackOfficeCommandThread")
class BackOfficeCommandThread extends Thread {

	private static final Logger log = LogManager.getLogger(BackOfficeCommandThread.class);

	@Autowired private ApplicationContext applicationContext;
	@Autowired private ServerStatusServiceInternal serverStatusService;

	/**
	 * Starts with zero permits, so the loop blocks until permits are released.
	 */
	private Semaphore semaphore = new Semaphore(0);

	public BackOfficeCommandThread() {
		super("BackOfficeCmdThread");
		setPriority(Thread.MIN_PRIORITY + 1);
	}

	public void initSemaphore(int count) {
		// Adds to the permits already present rather than resetting them; for example, 2 left over
		// plus count 3 gives 5.
		semaphore.release(count);
		serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.QUEUE_LENGTH, semaphore.availablePermits());
	}

	public void releaseSemaphore() {
		semaphore.release();
		serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.QUEUE_LENGTH, semaphore.availablePermits());
	}

	@Override
	public void run() {
		try {
			serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS, true);
			serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_PROCESS_START_TIME, System.currentTimeMillis());
			// A RuntimeException here is logged and the loop below still starts.
			applicationContext.getBean(BackOfficeServiceInternal.class).processIncompleted();
		} catch (RuntimeException e) {
			log.error("L46495 : Procession of a previously incompleted command failed.", e);
		} finally {
			serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS, false);
		}
		while (true) {
			try {
				// Blocks until a permit exists; each permit pays for exactly one process() call.
				semaphore.acquire();
				// Published after the acquire, so the reported length excludes the command about
				// to run.
				serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.QUEUE_LENGTH, semaphore.availablePermits());
				serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS, true);
				serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_PROCESS_START_TIME, System.currentTimeMillis());
				applicationContext.getBean(BackOfficeServiceInternal.class).process();
			} catch (InterruptedException e) {
				// called if thread is interrupted. At this point its ok to drop out.
				break;
			} catch (RuntimeException e) {
				// A failed run is logged and its permit stays consumed; the loop waits for the
				// next permit.
				log.error("L52612 : Backoffice command thread failed.", e);
			} finally {
				serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS, false);
			}
		}
	}

	@PreDestroy
	public void stopThread() {
		// The interrupt wakes a blocked acquire with InterruptedException, which ends the loop.
		this.interrupt();
	}

}
