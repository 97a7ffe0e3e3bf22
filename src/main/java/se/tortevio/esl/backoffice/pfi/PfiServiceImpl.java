/*
 * Starts PFI message file processing. It first queues the files already in the configured message
 * folder, oldest first by modification time. It then starts the watcher thread, which queues new
 * or changed files, and the parser thread. The watch thread's watchdog reuses the same folder scan
 * when it restarts the watcher, so files present but never queued are picked up again.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PfiService")
public class PfiServiceImpl implements PfiService {
    private static final Logger log = LogManager.getLogger(PfiServiceImpl.class);
    @Autowired 
    private PfiConfigurationService pfiConfigurationService;
    @Autowired 
    private PfiWatchThread pfiWatchThread;
    @Autowired 
    private PfiMessageFileService pfiMessageFileService;
    @Autowired 
    private PfiCommandParserThread pfiParserThread;

    @Override
    public void startThreads() {
        // Scanning first picks up files that arrived while nothing was watching. Files created
        // after the scan but before the watcher registers raise no event.
        findFiles();
        pfiWatchThread.start();
        pfiParserThread.start();
    }

    @Override
    public void findFiles() {
        Path folder = FileSystems.getDefault().getPath(pfiConfigurationService.messageFilePathName);

        try {
            List<Path> pfiFiles = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                for (Path file : stream) {
                    pfiFiles.add(file);
                }
            }
            // Sorts by last-modified time, ascending. A file whose time cannot be read compares as
            // equal, so a file deleted during the scan does not abort the sort.
            pfiFiles.sort((file1, file2) -> {
                try {
                    return Files.getLastModifiedTime(file1).compareTo(Files.getLastModifiedTime(file2));
                } catch (IOException e) {
                    return 0;
                }
            });

            // Subdirectories are skipped, and only regular files are queued, in sorted order.
            pfiFiles.stream().filter(f -> f.toFile().isFile()).forEach(f -> pfiMessageFileService.addToProcessingQueue(f));
        } catch (IOException e) {
            // A missing or unreadable folder is only logged, so startThreads still goes on to
            // start both threads.
            log.error("L52618 : Failed to list message files", e);
        }
    }
}
