/*
 * Holds pending frame-transmission requests keyed by their request priority in a Guava
 * LinkedListMultimap, so insertion order is kept within each priority. Iteration, first and
 * drainUpTo walk priorities in TransmissionPriority declaration order and each priority's list
 * front to back. drainAll and getDiagnostics use the same order. Removal looks up a request under
 * its current priority, so a request whose priority changes while queued can no longer be removed
 * by remove2.
 */
package se.tortevio.plframetransmission.scheduling;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;

public class TransmissionRequestQueue implements Iterable<PLFTRequest> {

    /**
     * The actual queue
     */
    private final Multimap<TransmissionPriority, PLFTRequest> requests = LinkedListMultimap.create();

    public void add2(final PLFTRequest buffered) {
        // The multimap keeps duplicate key-value pairs, so adding the same request twice stores
        // two entries.
        requests.put(buffered.getRequest().getPriority(), buffered);
    }


    public boolean remove2(final PLFTRequest transmissionRequest) {
        // Removes one matching entry under the request's current priority. It returns false if the
        // request is absent from that priority.
        return requests.remove(transmissionRequest.getRequest().getPriority(), transmissionRequest);
    }

    public boolean contains(final PLFTRequest buffered) {
        // Scans every priority, so it finds the request whatever its priority is now.
        return requests.containsValue(buffered);
    }

    @Override
    public Iterator<PLFTRequest> iterator() {
        return new PriorityIterator();
    }


    public boolean isEmpty() {
        return requests.isEmpty();
    }

    public int size() {
        return requests.size();
    }

    /**
     * On an empty queue this returns null, because PriorityIterator.next returns null when nothing
     * is left.
     */
    public PLFTRequest first() {
        return iterator().next();
    }

    public void drainAll(final Collection<PLFTRequest> target) {
        for (TransmissionPriority p : TransmissionPriority.values()) {
            target.addAll(requests.get(p));
        }
        // Cleared only after every priority's requests have been copied, in declaration order,
        // into the target.
        requests.clear();
    }

    /**
     * @param target list to move items to
     * @param count number of item to move.
     */
    public void drainUpTo(final Collection<PLFTRequest> target, final int count) {
        Iterator<PLFTRequest> iterator = iterator();
        // A count of 0 or less moves nothing, and a count above size moves everything. For
        // example, with count 3, two RealTime requests and others behind them, both RealTime
        // requests move and then the first request of the next non-empty priority.
        for (int i = 0; i < count && iterator.hasNext(); i++) {
            target.add(iterator.next());
            // The iterator walks live list views of the multimap, so removing through it takes the
            // request out of this queue.
            iterator.remove();
        }
    }

    private class PriorityIterator implements Iterator<PLFTRequest> {
        private final Iterator<TransmissionPriority> priorities;
        private Iterator<PLFTRequest> current;
        private PriorityIterator() {
            // Starts on the first declared priority's list; the remaining priorities are taken
            // lazily by hasNext.
            priorities = Arrays.asList(TransmissionPriority.values()).iterator();
            current = requests.get(priorities.next()).iterator();
        }

        @Override
        public boolean hasNext() {
            // Check current first
            if (current.hasNext()) {
                return true;
            }
            // Check following priorities.
            while (priorities.hasNext()) {
                // Skips empty priorities by replacing current until a non-empty list is found or
                // all priorities are used up.
                current = requests.get(priorities.next()).iterator();
                if (current.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public PLFTRequest next() {
            if (current.hasNext()) {
                return current.next();
            } else if (hasNext()) {
                return current.next();
            }
            // There is no more!
            return null;
        }

        @Override
        public void remove() {
            // Removes the element last returned from the list that current points to.
            current.remove();
        }

    }

    @Override
    public String toString() {
        return "TransmissionRequestQueue [size=" + requests.size() + ']';
    }

    public Map<TransmissionPriority, List<DiagnosticsInfoPLFTRequest>> getDiagnostics() {
        Map<TransmissionPriority, List<DiagnosticsInfoPLFTRequest>> result = new HashMap<>();
        for (TransmissionPriority p : TransmissionPriority.values()) {
            List<DiagnosticsInfoPLFTRequest> infos = requests.get(p).stream().map(PLFTRequest::getDiagnosticsInfo).collect(Collectors.toList());
            // Priorities with no queued requests are left out, so the map holds only non-empty
            // priorities.
            if (!infos.isEmpty()) {
                result.put(p, infos);
            }
        }
        return result;
    }

    /**
     * Extracts flash led requests on the realtime priority in the queue
     */
    public Collection<PLRequest> getFlashLedRequests() {
        Collection<PLFTRequest> reqs = requests.get(TransmissionPriority.RealTime);

        if (reqs == null) {
            return Collections.emptyList();
        }

        // Keeps only RealTime requests of type FLASH_LED and returns their underlying PLRequest
        // objects in a new list, leaving the queue unchanged.
        return reqs.stream()
                .filter( x -> x.getRequestType() == PLRequestType.FLASH_LED)
                .map(x -> x.getRequest())
                .collect(Collectors.toList());
    }
}
