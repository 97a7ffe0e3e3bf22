/*
 * Keeps message file paths in an unbounded first-in first-out queue shared between callers of
 * addToProcessingQueue and takeNext, publishing the queue length to server status after every
 * change and the name of each file taken.
 */
package se.tortevio.esl.backoffice.pfi;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.server.ServerStatusServiceInternal;

@Service("PfiMessageFileService")
public class PfiMessageFileServiceImpl implements PfiMessageFileService {

    /**
     * LinkedBlockingQueue is thread-safe, and with no capacity given, add does not block.
     */
    private BlockingQueue<Path> queue = new LinkedBlockingQueue<>();
    @Autowired
    private ServerStatusServiceInternal serverStatusService;

    @Override
    public void addToProcessingQueue(Path path) {
        queue.add(path);
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.MESSAGEFILE_QUEUE_LENGTH, queue.size());
    }

    @Override
    public Path takeNext() throws InterruptedException {
        // Blocks until a path is queued; the size read afterwards can already include other
        // threads' changes.
        Path path = queue.take();
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.MESSAGEFILE_QUEUE_LENGTH, queue.size());
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.MESSAGEFILE_NAME, path.getFileName().toString());
        return path;
    }

    @Override
    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }
}
