/*
 * Priority work queue between producers calling enqueue and the dispatcher calling take. Requests
 * are kept in a multimap keyed by priority, in insertion order within each key. A semaphore whose
 * permits match the number of queued items makes take block until enqueue has added something.
 * While a request is queued it holds a reference to this queue through setNext; changePriority
 * moves a queued request between buckets, and take clears the reference. The queue length is
 * published to the server status service on every enqueue and take.
 */
package se.tortevio.pricerlabel;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoComboRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTResponse;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLGeneratorQueue;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequest;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;
import se.tortevio.pricerlabel.request.PriorityOwner;

@Service("PLGeneratorQueue")
public class PLGeneratorQueueImpl extends PriorityChangeDecider implements PLGeneratorQueue,GeneratesDiagnosticsInfo {
    private static final Logger LOGGER = LogManager.getLogger(PLGeneratorQueueImpl.class);
    private final ServerStatusServiceInternal serverStatusService;
    /**
     * LinkedListMultimap keeps insertion order per key but is not thread-safe, so every change to
     * it is made while holding its own monitor.
     */
    private final Multimap<TransmissionPriority,PLGeneratorRequest> requestQueue = LinkedListMultimap.create();
    /**
     * Starts at zero so take blocks until the first enqueue; each enqueue adds one permit and each
     * take uses one.
     */
    private final Semaphore semaphore = new Semaphore(0);
    
    @Autowired
    public PLGeneratorQueueImpl(ServerStatusServiceInternal serverStatusService) {
        this.serverStatusService = serverStatusService;
    }

    @Override
    public void enqueue(PLGeneratorRequest request) {
        synchronized (requestQueue) {
            
            final TransmissionPriority prio = request.getRequest().getPriority();
            requestQueue.put(prio,request);
            serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.WORK_QUEUE_LENGTH, (long) requestQueue.size());
            // The arguments are suppliers, so the message parts are only evaluated when debug
            // logging is enabled.
            LOGGER.debug("D43727 : {} Adding {} {} of prio {} in queue, PLRequest id: {}. Size now: {}",()->request.getRequest().getBarcode(),()->(request instanceof PLRequest ? "PLRequest of type:" :"PLFTResponse for type:"),()->request.getRequest().getRequestType(), ()->prio, ()->request.getRequest().getRequestId(),requestQueue::size);
            request.setNext(this);
        }
        // The permit is released after the item is in the map and the lock is dropped, so a taker
        // woken by it will find the item.
        semaphore.release();
    }

    @Override
    public PLGeneratorRequest take() throws InterruptedException {
        // Blocks until a permit is free; an interrupt surfaces as InterruptedException, which the
        // worker treats as the signal to stop.
        semaphore.acquire();
        synchronized (requestQueue) {
            // Buckets are scanned in the declaration order of TransmissionPriority, and the oldest
            // request in the first non-empty bucket is returned.
            for (final TransmissionPriority prio : TransmissionPriority.values()) {
                final Collection<PLGeneratorRequest> requests = requestQueue.get(prio);
                if(!requests.isEmpty()) {
                    final Iterator<PLGeneratorRequest> itr = requests.iterator();
                    final PLGeneratorRequest next = itr.next();
                    // Removing through the iterator of the live get() view removes the request
                    // from the multimap itself.
                    itr.remove();
                    serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.WORK_QUEUE_LENGTH, (long) requestQueue.size());
                    LOGGER.debug("D43728 : {} Getting request of prio {} from queue, PLRequest id: {}. Size now: {}",next.getRequest().getBarcode(),next.getRequest().getPriority(),next.getRequest().getRequestId(),requestQueue.size());
                    next.setNext(null);
                    return next;
                }
            } 
        }
        // Reached only if a permit was acquired while every bucket was empty.
        throw new NoSuchElementException();
    }

    @Override
    public String toString() {
        return "PLGeneratorQueue [size=" + requestQueue.size() + ']';
    }

    @Override
    public void changePriority(Object src, TransmissionPriority newPrio, PriorityOwner owner) {
        // Calls with a source that is not a PLGeneratorRequest are ignored.
        if(!(src instanceof PLGeneratorRequest)) {
            return;
        }
        final PLGeneratorRequest request = (PLGeneratorRequest)src;
        synchronized (requestQueue) {
            // The request is looked up under the owner's current priority. If it is not there, for
            // example because take already returned it, nothing changes. A moved request goes to
            // the tail of its new bucket, and the item count stays the same, so no permit is
            // added.
            if(requestQueue.remove(owner.getPriority(), src)) {
                LOGGER.debug("L44347 : {} Priority Changed. Old/new {}/{}",owner.getBarcode(),owner.getPriority(),newPrio);
                owner.setPriority(newPrio);
                requestQueue.put(newPrio, request);
            }
        }
    }

    @Override
    public void addDiagnosticsInfo(DiagnosticsInfo toBeAddedTo) {
        try {
            // The semaphore's identity hash labels this queue instance in the diagnostics.
            final DiagnosticsInfoPLGeneratorQueue queueInfo = new DiagnosticsInfoPLGeneratorQueue(System.identityHashCode(semaphore));
            for (final TransmissionPriority prio : TransmissionPriority.values()) {
                final List<DiagnosticsInfoComboRequest> oneLevel = new ArrayList<>();
                // Each queued request becomes one combo entry filled from whichever of the three
                // request types it is.
                for(final PLGeneratorRequest r : requestQueue.get(prio)) {
                    DiagnosticsInfoPLFTRequest ftDiagInfo = null;
                    DiagnosticsInfoPLFTResponse ftDiagResponse = null;
                    DiagnosticsInfoPLRequest plDiagInfo= null;
                    try {
                        if(r instanceof PLRequest) {
                            final PLRequest request = (PLRequest)r;
                            plDiagInfo = request.getDiagnosticsInfo();
                        } else if(r instanceof PLFTRequest) {
                            final PLFTRequest request = (PLFTRequest)r;
                            ftDiagInfo = request.getDiagnosticsInfo();
                        } else if(r instanceof PLFTResponse){
                            final PLFTResponse response = (PLFTResponse)r;
                            ftDiagResponse = response.toDiagnostics();
                        } else {
                            throw new IllegalStateException("Unexpected type " + r.getClass().toString());
                        }
                        oneLevel.add(new DiagnosticsInfoComboRequest(plDiagInfo,ftDiagInfo,ftDiagResponse ));
                    } catch(final RuntimeException e) {
                        // A failure on one entry, including an unexpected type, is stored as that
                        // entry's stack trace and the rest are still listed.
                        oneLevel.add(new DiagnosticsInfoComboRequest(ExceptionUtils.getFullStackTrace(e)));
                    }
                }
                // Empty priority buckets are left out of the report.
                if(!oneLevel.isEmpty()) {
                    queueInfo.addPrioBucket(prio, oneLevel);
                }
            }
            toBeAddedTo.setGeneratorQueue( queueInfo );
        } catch(final RuntimeException e) {
            // If building the report fails as a whole, the queue info is replaced by the stack
            // trace.
            toBeAddedTo.setGeneratorQueue(new DiagnosticsInfoPLGeneratorQueue(ExceptionUtils.getFullStackTrace(e)));
        }
        
    }
}
