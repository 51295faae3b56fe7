/*
 * Runs cache, scheduler, cluster-lock, plug-in and task operations on the shared host through its
 * admin API, and checks what they did through the host's own services. Operations that keep
 * running are started, awaited until their effect shows, and stopped. The tests then wait until
 * the host's state is back as it was before.
 */
package com.atlassian.diagnostics.noisyneighbour.operations;

import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import host.HostCacheManager;
import host.HostClusterLockService;
import host.HostPluginController;
import host.HostSchedulerService;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static com.atlassian.diagnostics.noisyneighbour.RunningHost.await;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.blockAsync;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.millisToRun;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.service;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.start;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.stop;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlatformOperationsTest {
    private final HostCacheManager cacheManager = service(HostCacheManager.class);
    private final HostSchedulerService scheduler = service(HostSchedulerService.class);

    @Test
    void resetCacheEmptiesCacheA() {
        cacheManager.getCache("cacheA").put("key", "value");
        millisToRun("RESET_CACHE");
        // The entry put above is gone once the operation has answered.
        assertEquals(0, cacheManager.getCache("cacheA").size());
    }

    @Test
    void resetCacheReferenceMakesTheNextReadCallTheSupplier() {
        final AtomicInteger supplied = new AtomicInteger();
        final HostCacheManager.HostCachedReference<Integer> reference = cacheManager.getCachedReference(
                "CacheA", supplied::incrementAndGet, new CacheSettingsBuilder().build());
        // The supplier's counter makes each call visible: the first read calls it once, and the
        // second read reuses the cached 1.
        assertEquals(1, reference.get());
        assertEquals(1, reference.get());

        millisToRun("RESET_CACHE_REFERENCE");
        // After the reset, the next read calls the supplier again and gets 2.
        assertEquals(2, reference.get());
    }

    @Test
    void flushCachesClearsTheFlushableCaches() {
        cacheManager.getCache("flushed").put("key", "value");
        final AtomicInteger supplied = new AtomicInteger();
        cacheManager.getCachedReference("flushedReference", supplied::incrementAndGet, new CacheSettingsBuilder().build())
                .get();

        millisToRun("FLUSH_CACHES");
        assertEquals(0, cacheManager.getCache("flushed").size());
        // 2 shows the supplier ran a second time, so the flush dropped the reference's value as
        // well as the cache's entry.
        assertEquals(2, cacheManager.getCachedReference("flushedReference", supplied::incrementAndGet, null).get());
    }

    @Test
    void schedulerHighUtilizationHoldsTheSchedulerThreadsUntilStopped() {
        final ScheduledThreadPoolExecutor executor = scheduler.getExecutor();
        start("SCHEDULER_HIGH_UTILIZATION");
        // The operation keeps every core thread of the scheduler's pool busy.
        await("every scheduler thread is busy", () -> executor.getActiveCount() == executor.getCorePoolSize());

        stop("SCHEDULER_HIGH_UTILIZATION");
        await("the scheduler threads are free", () -> executor.getActiveCount() == 0);
        // The stop unschedules the jobs SCHEDULER_HIGH_UTILIZATION-0 to -9 and unregisters the
        // operation's job runner.
        for (int i = 0; i < 10; i++) {
            assertFalse(scheduler.isScheduled(JobId.of("SCHEDULER_HIGH_UTILIZATION-" + i)));
        }
        assertFalse(scheduler.isRegistered(JobRunnerKey.of(
                "com.atlassian.diagnostics.noisyneighbour.operations.scheduler.SchedulerHighUtilizationOperation")));
    }

    @Test
    void schedulerSlowJobRunsUntilStopped() {
        start("SCHEDULER_SLOW_JOB");
        // One active scheduler thread shows the job has begun to run.
        await("the job runs", () -> scheduler.getExecutor().getActiveCount() == 1);
        assertTrue(scheduler.isScheduled(JobId.of("SCHEDULER_SLOW_JOB")));

        stop("SCHEDULER_SLOW_JOB");
        // Checked at once after the stop, while the interruption of the running job is only
        // awaited.
        assertFalse(scheduler.isScheduled(JobId.of("SCHEDULER_SLOW_JOB")));
        await("the run is interrupted", () -> scheduler.getExecutor().getActiveCount() == 0);
    }

    @Test
    void clusterLockIsHeldASecondWhileAnotherThreadWaits() throws Exception {
        final HostClusterLockService.HostClusterLock lock = service(HostClusterLockService.class)
                .getLockForName("CLUSTER_LOCK");
        final CompletableFuture<HttpResponse<String>> response = blockAsync("CLUSTER_LOCK");
        // While the operation holds the lock, a second thread of it waits in the lock's queue.
        await("a second thread waits for the lock", () -> lock.isLocked() && lock.getQueueLength() == 1);
        assertEquals(200, response.get().statusCode());
        // The lock may still be held when the response arrives, so its release is awaited.
        await("both let the lock go", () -> !lock.isLocked());
    }

    @Test
    void largeClusterLockQueueKeepsThreadsWaitingUntilStopped() {
        final HostClusterLockService.HostClusterLock lock = service(HostClusterLockService.class)
                .getLockForName("LARGE_CLUSTER_LOCK_QUEUE");
        start("LARGE_CLUSTER_LOCK_QUEUE");
        await("101 threads wait for the lock", () -> lock.getQueueLength() == 101);

        stop("LARGE_CLUSTER_LOCK_QUEUE");
        await("every thread got through", () -> !lock.isLocked() && !lock.hasQueuedThreads());
    }

    @Test
    void upgradeTaskRestartsThePluginAndTheStopLeavesItDisabled() {
        final HostPluginController pluginController = service(HostPluginController.class);
        final String upgradePlugin = "com.atlassian.diagnostics.upgrade-task-plugin";
        // Disabled first, so the plug-in being enabled afterwards is the operation's doing.
        pluginController.disablePlugin(upgradePlugin);

        millisToRun("ACTIVE_OBJECTS_UPGRADE_TASK");
        assertTrue(pluginController.isPluginEnabled(upgradePlugin));

        stop("ACTIVE_OBJECTS_UPGRADE_TASK");
        assertFalse(pluginController.isPluginEnabled(upgradePlugin));
    }

    @Test
    void taskOperationsRunTheirTasks() {
        // Two queues of one task and a manager of two, each task 150 ms.
        assertTrue(millisToRun("TASK_QUEUE_OPERATION") >= 600);
        assertTrue(millisToRun("LONG_RUNNING_TASK_OPERATION") >= 100);
    }
}
