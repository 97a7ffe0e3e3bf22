/*
 * A fixed-size back-office pool sized from the processor count, with an unbounded queue so tasks
 * wait rather than being rejected.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class BackOfficeThreadPoolExecutorImpl extends ThreadPoolExecutor implements BackOfficeThreadPoolExecutor {
    /**
     * Two thirds of the processors, rounded up: 8 processors give 5.33, so 6; a single processor
     * gives 0.67, so 1, never zero.
     */
    public static final int POOL_SIZE = (int) Math.ceil(Runtime.getRuntime().availableProcessors() / 1.5);

    public BackOfficeThreadPoolExecutorImpl() {
        super(POOL_SIZE, POOL_SIZE, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>() , new BackOfficeThreadFactory());
        prestartAllCoreThreads();
    }
}
