/*
 * Operation LARGE_CLUSTER_LOCK_QUEUE holds its named cluster lock for twenty minutes while 101
 * pool tasks queue up requesting the same lock. Once the holder unlocks, the waiting tasks take
 * and release it one at a time. The finally block unlocks first and then calls shutdownNow on the
 * pool, so cleanup runs whether the sleep ends normally or by interruption.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.clusterlock;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class LargeClusterLockQueue implements NoisyNeighbourOperation {


    /**
     * Pool size equals task count, so each task gets its own thread and all 101 block on the lock
     * together instead of some waiting in the executor queue.
     */
    private static final int MAX_THREADS = 101;

    private static final String KEY = "LARGE_CLUSTER_LOCK_QUEUE";
    private final ClusterLockService clusterLockService;
    private final I18nResolver i18nResolver;


    public LargeClusterLockQueue(@ComponentImport final ClusterLockService clusterLockService,
                                 @ComponentImport final I18nResolver i18nResolver) {
        this.clusterLockService = clusterLockService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + KEY);
    }

    @Override
    public void execute() throws Exception {
        ClusterLock clusterLock = null;
        // Created before the try so the finally block can shut down the pool on every path out of
        // the try.
        ExecutorService waitingThreads = Executors.newFixedThreadPool(MAX_THREADS);
        try {
            clusterLock = clusterLockService.getLockForName(KEY);
            clusterLock.lock();

            //Hold the lock, then start up MAX_THREADS new threads that wait for the lock
            for (int x = 0; x < MAX_THREADS; x++) {
                // Each task looks the lock up by KEY, acquires it once the holder lets go and
                // releases it in finally.
                waitingThreads.execute(() -> {
                    ClusterLock waitingLock = clusterLockService.getLockForName(KEY);
                    try {
                        waitingLock.lock();
                    } finally {
                        waitingLock.unlock();
                    }
                });
            }

            //Hold clusterLock for 20 minutes
            TimeUnit.MINUTES.sleep(20);

        } finally {
            if (clusterLock != null) {
                clusterLock.unlock();
            }
            // shutdownNow interrupts running tasks and drops any not yet started, without waiting
            // for them to finish.
            waitingThreads.shutdownNow();
        }
    }
}
