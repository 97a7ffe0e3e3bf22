/*
 * A back-office executor that runs every submitted task on one thread, in the order the tasks were
 * submitted.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class BackOfficeSingleThreadPoolExecutorImpl extends ThreadPoolExecutor implements BackOfficeSingleThreadPoolExecutor {
    public BackOfficeSingleThreadPoolExecutorImpl() {
        // The unbounded queue holds waiting tasks instead of rejecting them, and prestarting
        // creates the worker at construction.
        super(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new BackOfficeThreadFactory());
        prestartAllCoreThreads();
    }
}
