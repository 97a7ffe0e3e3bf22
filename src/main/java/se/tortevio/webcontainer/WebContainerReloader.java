/*
 * Watches web app source folders for changed .class files and restarts the matching Jetty
 * WebAppContext. watchWebApp registers every directory under a folder with one shared WatchService
 * and maps the folder to its context; the first registration creates the service and starts a
 * background thread running run. That loop sleeps, gathers pending events, picks contexts whose
 * folder contains a changed class file and restarts each once. destroy interrupts the thread at
 * shutdown.
 */
package se.tortevio.webcontainer;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.assertj.core.util.Sets;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.stereotype.Component;

import se.tortevio.esl.central_manager.CentralManagerService;

/*
    Mechanism that reloads deployed WebApps (context a la Jetty) when class files change.

 */
@Component
public class WebContainerReloader {

    private static final Logger log = LogManager.getLogger(WebContainerReloader.class);
    /**
     * Created by initialize on the first watchWebApp call; null before that.
     */
    private WatchService watchService;
    /**
     * A concurrent map because the watcher thread iterates it while watchWebApp adds entries.
     */
    private Map<Path, WebAppContext> watchedWebApps = Maps.newConcurrentMap();
    private Thread thread;

    private void run() {

        while (true) {
            try {
                // Sleeping before draining lets a burst of compiler writes collect, so one batch
                // yields one restart per app.
                Thread.sleep(5000);

                final Set<WebAppContext> changedApps = Sets.newHashSet();

                // take blocks until at least one key is signalled; poll then drains the rest
                // without waiting and ends the loop with null.
                WatchKey key = watchService.take();
                while (key != null) {
                    for (WatchEvent<?> w : key.pollEvents()) {
                        // Overflow events carry no path, so they are skipped.
                        if (w.kind() == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }
                        // Event contexts are relative to the registered directory, hence the
                        // resolve against the key's watchable.
                        final Path fullPath = ((Path) key.watchable()).resolve((Path) w.context());
                        if (!Files.isDirectory(fullPath) && fullPath.toFile().getName().endsWith(".class")) {
                            watchedWebApps.forEach((path, context) -> {
                                // A file under several watched roots marks each of those contexts.
                                if (fullPath.startsWith(path)) {
                                    changedApps.add(context);
                                }
                            });
                        }
                    }
                    // Without reset the key stays signalled-and-idle and delivers no further
                    // events.
                    key.reset();
                    key = watchService.poll();
                }

                // The set holds each context once, so an app with many changed classes restarts
                // only once per cycle.
                changedApps.forEach(context -> {
                    try {
                        log.info("L45916 : Reloading web apps {}", context.getWar());

                        context.stop();
                        context.start();
                    } catch (Exception e) {
                        log.warn("L45915 : Failed to reload web app {}", context.getWar());
                    }
                });

                changedApps.clear();

            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void watchWebApp(Path path, WebAppContext context) {

        try {
            // The first registration creates the watch service and starts the watcher thread.
            if (watchedWebApps.isEmpty()) {
                initialize();
            }

            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // WatchService is not recursive, so each directory in the tree is registered
                    // separately.
                    dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                            StandardWatchEventKinds.ENTRY_MODIFY);

                    return FileVisitResult.CONTINUE;
                }
            });

            watchedWebApps.put(path, context);

        } catch (IOException e) {
            // On failure the folder is not added to the map and is never reloaded.
            log.warn("L45911 : Failed to watch web app");
        }
    }
    private void initialize() {

        try {
            watchService = FileSystems.getDefault().newWatchService();

            thread = new Thread(this::run, CentralManagerService.class.getName());
            thread.start();
        } catch (IOException e) {
            log.warn("L45910 : Failed to initialize WebContainerReloader");
        }
    }

    @PreDestroy
    private void destroy() throws InterruptedException {

        if (thread != null) {
            thread.interrupt();
            // Waits up to 10 seconds for the loop to finish before dropping the reference.
            thread.join(10000);
            thread = null;
        }
    }
}
