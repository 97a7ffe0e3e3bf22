/*
 * Accumulates overlay requests until getBatch drains them. Null adds are only counted, so size
 * reports stored requests plus nulls: adding r1, null, r2 gives size 3 and a batch of [r1, r2].
 */
package se.tortevio.printstickers;

import java.util.LinkedList;
import java.util.List;

public class PfiPrintQueue {
    private List<OverlayPrintRequest> stickersQueue;
    private int nullFramesCounter = 0;

    public PfiPrintQueue() {
        stickersQueue = new LinkedList<>();
    }

    public void add(OverlayPrintRequest request){
        if (request == null)
            nullFramesCounter++;
        else
            stickersQueue.add(request);
    }

    public List<OverlayPrintRequest> getBatch(){
        List<OverlayPrintRequest> batch = new LinkedList<>(stickersQueue);
        stickersQueue.clear();
        nullFramesCounter = 0;
        return batch;
    }

    public int size(){
        return stickersQueue.size() + nullFramesCounter;
    }
}
