/*
 * Moves requests from the generator queue to a thread pool. One dispatcher thread blocks in take
 * and hands each request to executeWorker. The pool's RequestTask sends a PLFTResponse to the
 * life-cycle service's handleResponse and a PLRequest to its enqueue. Failures are reported as
 * FAILED via handleCommandResponse. The dispatcher starts after construction and stops when
 * destroyed, by interrupting it.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.commons.concurrent.PricerThreadPoolUsage;
import se.tortevio.plframetransmission.response.PLFTResponse;

@Service("PLGeneratorQueueWorker")
public class PLGeneratorQueueWorker extends PricerThreadPoolUsage implements Runnable {
    
    private static final Logger LOGGER = LogManager.getLogger(PLGeneratorQueueWorker.class);

    private final PLLifeCycleService lifeCycleService;

    private PLGeneratorQueue queue = null;

    private Thread dispatcherThread;

    @Autowired
    public PLGeneratorQueueWorker(PLLifeCycleService lifeCycleService,
            PLGeneratorQueue queue, ConfigInfo configInfo) {
        // Passes the pool name, the worker thread count from the config, and NORM_PRIORITY + 1 to
        // the pooled-thread superclass.
        super("PLGenQueWorker", configInfo.getResponseProcessorThreadCount(), Thread.NORM_PRIORITY + 1);
        this.lifeCycleService = lifeCycleService;
        this.queue = queue;
    }

    @PostConstruct
    public void startDispatcher() {
        // A second start interrupts the previous dispatcher first, so it leaves its take loop
        // before the new thread is started.
        if (dispatcherThread != null) {
            dispatcherThread.interrupt();
            dispatcherThread = null;
        }
        dispatcherThread = new Thread(this);
        dispatcherThread.setName("PLGenQueDispatcher");
        dispatcherThread.setPriority(Thread.NORM_PRIORITY);
        dispatcherThread.start();
    }

    @PreDestroy
    public void stopDispatcher() {
        // The interrupt makes take throw InterruptedException, which ends run. If the thread is
        // busy dispatching at that moment, the interrupt flag stays set, so the next acquire
        // throws at once.
        dispatcherThread.interrupt();
    }

    @Override
    public void run() {

        do {
            PLGeneratorRequest plRequest = null;
            try {
                // Loop take() forever, or until interrupted.
                plRequest = queue.take();

                // A null result is skipped and the loop waits again.
                if (plRequest == null) {
                    continue;
                }
                // The request is handed to the pool, so the dispatcher goes straight back to take.
                executeWorker(new RequestTask(plRequest));

            } catch (InterruptedException e) {
                // graceful close
                LOGGER.info("L44335 : PLGeneratorQueueWorker interrupted. Returning.");
                return;
            } catch (RuntimeException e) {
                
                LOGGER.error("E42322 : Error in PL Response Listener.", e);
                
                // A failure is only reported if a request was already taken; a PLFTResponse is
                // passed along with the FAILED state.
                if (plRequest != null) {
                    lifeCycleService.handleCommandResponse(plRequest.getRequest(), CommandState.FAILED,
                            plRequest instanceof PLFTResponse ? (PLFTResponse) plRequest : null);
                }
            }
        } while (true);

    }

    /**
     * Pool task that routes one taken request by its runtime type.
     */
    private class RequestTask implements Runnable {

        private final PLGeneratorRequest plGeneratorRequest;

        @ConstructorProperties({ "plGeneratorRequest" })
        public RequestTask(PLGeneratorRequest plGeneratorRequest) {
            this.plGeneratorRequest = plGeneratorRequest;
        }

        @Override
        public void run() {
            try {
                if (plGeneratorRequest instanceof PLFTResponse) {
                    lifeCycleService.handleResponse((PLFTResponse) plGeneratorRequest);
                } else if (plGeneratorRequest instanceof PLRequest) {
                    lifeCycleService.enqueue((PLRequest) plGeneratorRequest);
                } else {
                    LOGGER.error("L67388 : Internal error, unexpected instance type: "
                            + plGeneratorRequest.getClass());
                }
            } catch (RuntimeException e) {

                LOGGER.error("L44574 : Runtime exception caught. ", e);

                // Any runtime failure while handling the request marks its PLRequest as FAILED,
                // with no response object passed.
                lifeCycleService.handleCommandResponse(plGeneratorRequest.getRequest(),
                        CommandState.FAILED, null);
            }
        }
    }
}
