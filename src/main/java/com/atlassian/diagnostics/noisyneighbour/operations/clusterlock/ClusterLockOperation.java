/*
 * Operation CLUSTER_LOCK takes the cluster lock named by its key, starts one thread that requests
 * the same lock and so blocks, holds the lock for one second, then releases it, after which the
 * waiting thread acquires it and releases it at once. execute returns after its own unlock without
 * joining the waiter. terminate looks the same lock up by name and unlocks it, since execute keeps
 * no reference to it in a field.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.clusterlock;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Single Cluster Lock held briefly while another thread waits for it
 */
@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class ClusterLockOperation implements NoisyNeighbourOperation {

    /**
     * Milliseconds, used with TimeUnit.MILLISECONDS below, so 1000 gives a one-second hold.
     */
    private static final int ONE_SECOND = 1000;

    private static final String KEY = "CLUSTER_LOCK";
    private final ClusterLockService clusterLockService;
    private final I18nResolver i18nResolver;

    public ClusterLockOperation(@ComponentImport final ClusterLockService clusterLockService,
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
        try {
            // The lock name is KEY, the same name the waiting thread and terminate use, so all
            // three act on one lock.
            clusterLock = clusterLockService.getLockForName(KEY);
            clusterLock.lock();
            //Hold the lock, then start up a new thread that waits for the lock
            new Thread(() -> {
                // The waiter fetches the lock by name itself instead of sharing clusterLock; its
                // lock() blocks until the main thread unlocks after the sleep.
                ClusterLock waitingLock = clusterLockService.getLockForName(KEY);
                try {
                    waitingLock.lock();
                } finally {
                    // Releasing in finally returns the lock after the waiter acquires it, or if
                    // lock() throws.
                    waitingLock.unlock();
                }
            }).start();

            //Hold clusterLock for 1 second, then try to unlock it
            TimeUnit.MILLISECONDS.sleep(ONE_SECOND);

        } finally {
            // The null check covers getLockForName failing before assignment; unlock also runs
            // when the sleep is interrupted.
            if (clusterLock != null) {
                clusterLock.unlock();

            }
        }
    }

    @Override
    public void terminate() {
        // Looks the lock up again by KEY because execute holds its reference only in a local
        // variable.
        final ClusterLock clusterLock = clusterLockService.getLockForName(KEY);
        if (clusterLock != null) {
            clusterLock.unlock();
        }
    }
}
