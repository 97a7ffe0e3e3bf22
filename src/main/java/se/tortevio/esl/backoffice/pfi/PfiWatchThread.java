/*
 * Runs a background thread that watches the configured message folder for created or modified
 * entries and hands each path to the message file service's queue. A scheduled watchdog checks
 * whether the watcher still seems to work. When the queue is empty yet the same files remain in
 * the folder across two runs, it stops the thread, rescans the folder through PfiService and
 * starts a new watcher. watchService and watchThread are shared between the watcher thread, the
 * watchdog and shutdown cleanup.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.util.OperatingSystemUtil;

@Component("PfiWatchThread")
public class PfiWatchThread {

    private static final Logger log = LogManager.getLogger(PfiWatchThread.class);
    @Autowired 
    private PfiConfigurationService pfiConfigurationService;
    @Autowired 
    private PfiMessageFileService pfiMessageFileService;

    private    WatchService watchService;
    /**
     * File names seen by the previous watchdog run. Empty means there is no earlier snapshot to
     * compare against.
     */
    private Set<String> watchdogFileSet = new HashSet<>();

    /**
     * Null until start is first called, which is how cleanup tells that there is nothing to stop.
     */
    private Thread watchThread;

    public void start() {
        watchThread = new Thread(() -> {
            Path folder = FileSystems.getDefault().getPath(pfiConfigurationService.messageFilePathName);

            try {
                // Each start creates a new WatchService and overwrites the field, so cleanup
                // always closes the current one.
                watchService = FileSystems.getDefault().newWatchService();
                WatchEvent.Modifier modifier = null;

                // On macOS the JDK-internal HIGH sensitivity modifier is requested when it is
                // available, so changes are reported sooner.
                if (OperatingSystemUtil.isMacOs()) {
                    modifier = getWatchEventModifierForMacOs();
                }
                if (modifier != null) {
                    folder.register(watchService, new WatchEvent.Kind[] {StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_MODIFY}, modifier);
                } else {
                    folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_MODIFY);
                }
                while (true) {
                    // Blocks until events arrive. An interrupt ends the loop through
                    // InterruptedException. Closing the service ends it through
                    // ClosedWatchServiceException, a RuntimeException.
                    WatchKey key = watchService.take();

                    for (WatchEvent<?> watchEvent : key.pollEvents()) {
                        // OVERFLOW events carry no path, so they are skipped, and any files lost
                        // that way are left for the watchdog to find.
                        if (watchEvent.kind() == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }

                        // The event context is relative to the watched folder, so it is resolved
                        // to a full path. A file written in several steps may be queued once per
                        // event.
                        Path filePath = folder.resolve((Path)watchEvent.context());

                        pfiMessageFileService.addToProcessingQueue(filePath);
                    }
                    // Resetting the key is required before further events for the folder are
                    // delivered.
                    key.reset();
                }
            } catch (IOException e) {
                log.error("L52617 : Failed to set up directory watcher.");
            } catch (RuntimeException e) {
                log.warn("L44324 : Runtime Exception", e);
            } catch (InterruptedException e) {
            }
        }, "PfiWatchThread");
        watchThread.start();
    }

    private WatchEvent.Modifier getWatchEventModifierForMacOs() {
        Class<WatchEvent.Modifier> modifier;
        try {
            // The class is loaded by name because it is JDK-internal and may be absent. Its HIGH
            // constant is then matched by string form, and null is returned if either the class or
            // the constant is not found.
            modifier = (Class<WatchEvent.Modifier>)Class.forName("com.sun.nio.file.SensitivityWatchEventModifier");
            for (WatchEvent.Modifier m : modifier.getEnumConstants()) {
                if (m.toString().equals("HIGH")) {
                    return m;
                }
            }
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    @PreDestroy
    public void preDestroy() throws IOException {
        cleanup();
    }

    /**
     * The purpose of this watchdog is to find cases where the watch thread has stopped working.
     *
     * This watchdog will only do any work when the queue in the message file service is empty.
     *
     * A list of files will be checked, if all files seen at the previous run are still there,
     * the watch thread will restart.
     */
    @Scheduled(initialDelay = 300000, fixedRate = 300000)
    public void watchdog() {
        // A non-empty queue means files are still flowing, so the snapshot is dropped and the
        // comparison starts over.
        if (!pfiMessageFileService.isQueueEmpty()) {
            log.trace("L44885 : PFI watchdog was not triggered.");
            watchdogFileSet.clear();
            return;
        }
        Path folder = FileSystems.getDefault().getPath(pfiConfigurationService.messageFilePathName);
        if (!folder.toFile().exists()) {
            log.error("L44884 : The PFI message file folder does not exist.");
            return;
        }
        // Only regular files are listed, matching what findFiles queues.
        String[] files = folder.toFile().list((dir, name) -> new File(dir, name).isFile());
        // An empty folder gives nothing to compare, so the snapshot is cleared as well.
        if (files.length == 0) {
            log.trace("L44886 : PFI watchdog was not triggered.");
            watchdogFileSet.clear();
            return;
        }
        Set<String> fileSet = new HashSet<>(Arrays.asList(files));
        // Example: run one sees {a,b} and only stores it. Run two, with the queue still empty,
        // sees {a,b,c}, which contains all of {a,b}, so the watcher is restarted. If a had been
        // removed in between, there would be no restart, and {b,c} would become the new snapshot.
        if (!watchdogFileSet.isEmpty() && fileSet.containsAll(watchdogFileSet)) {
            log.warn("L44888 : PFI watchdog is restarting the watch thread");
            watchdogFileSet.clear();
            restart();
        }
        // The current names are stored even after a restart, so the next run compares against
        // them.
        watchdogFileSet = fileSet;
        log.debug("L44887 : PFI watchdog triggered");
    }

    private void cleanup() throws IOException {
        if (watchThread == null) {
            log.debug("L45071 : PfiWatchThread not started, nothing to cleanup.");
            return;
        }
        // Interrupting the thread and closing the service both wake a thread blocked in take. join
        // then waits for it to leave its loop before a new thread may be started.
        watchThread.interrupt();
        if (watchService != null) {
            watchService.close();
        }
        try {
            watchThread.join();
        } catch (InterruptedException e) {
            log.warn("L44882 : Interrupted while joining thread.");
        }
    }

    private void restart() {
        try {
            cleanup();
            // PfiService is fetched from the application context. Its rescan queues files that are
            // still in the folder, including any that arrived while no events were received.
            PricerApplicationContextHolder.getBean(PfiService.class).findFiles();
            start();
        } catch (IOException e) {
            // If cleanup fails, neither the rescan nor the new start happens.
            log.warn("L44883 : Exception when cleaning up old watch thread.", e);
        }
    }
}
