/*
 * Background thread that runs result processing in batches. Callers signal it through
 * processResponses, which adds a semaphore permit. The loop sleeps five seconds, waits for a
 * permit, drains any others so that many signals lead to one pass, and then calls
 * BackOfficeResultService.process while publishing the queue length and an in-progress flag.
 * Interrupting the thread, as stopThread does at shutdown, ends the loop.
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

@Component("BackOfficeResultThread")
class BackOfficeResultThread extends Thread {

    private final static Logger log = LogManager.getLogger(BackOfficeResultThread.class);

    /**
     * One initial permit, so the first pass runs after the first sleep even without a signal.
     */
    private Semaphore semaphore = new Semaphore(1);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ServerStatusServiceInternal serverStatusService;


    public BackOfficeResultThread() {
        super("BackofficeResultThread");
        // MIN_PRIORITY is 1, so the thread runs at priority 2.
        this.setPriority(Thread.MIN_PRIORITY + 1);
    }

    @Override
    public void run() {

        while (true) {
            try {
                Thread.sleep(5000);
                semaphore.acquire();
                semaphore.drainPermits();
                // After draining, the published queue length is 0.
                serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.RESULT_QUEUE_LENGTH, semaphore.availablePermits());
                serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.RESULT_IN_PROGRESS, true);
                BackOfficeResultService bean = applicationContext.getBean(BackOfficeResultService.class);
                bean.process();
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                log.error("L52687 : Backoffice command thread failed.", e);
            } finally {
                // Runs on every exit from the try, including the interrupt that ends the loop, so
                // the in-progress flag is always reset.
                serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.RESULT_IN_PROGRESS, false);
            }
        }
    }

    @PreDestroy
    public void stopThread() {
        this.interrupt();
    }

    /**
     * The published length counts the signals waiting since the last pass, plus the initial permit
     * if no pass has run yet.
     */
    synchronized void processResponses() {
        semaphore.release();
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.RESULT_QUEUE_LENGTH, semaphore.availablePermits());
    }

}
