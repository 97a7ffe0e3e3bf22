/*
 * Contract for queueing message file paths and taking them out in turn.
 */
package se.tortevio.esl.backoffice.pfi;

import java.nio.file.Path;

public interface PfiMessageFileService {
    void addToProcessingQueue(Path path);

    Path takeNext() throws InterruptedException;

    boolean isQueueEmpty();
}
