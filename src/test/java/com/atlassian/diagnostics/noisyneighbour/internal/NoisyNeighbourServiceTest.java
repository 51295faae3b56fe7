/*
 * Builds the service directly from five operations, so each behaviour is checked without HTTP. The
 * operations get an I18nResolver that echoes its key and a template renderer that always throws.
 * JUnit makes a new instance per test, so each test has its own service and pool. After each test,
 * NOOP and SCHEDULER_SLOW_JOB are stopped and the scheduler's executor is shut down.
 */
package com.atlassian.diagnostics.noisyneighbour.internal;

import com.atlassian.diagnostics.noisyneighbour.operations.clusterlock.ClusterLockOperation;
import com.atlassian.diagnostics.noisyneighbour.operations.noop.NoOpNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.operations.scheduler.SchedulerSlowJobOperation;
import com.atlassian.diagnostics.noisyneighbour.operations.task.LongRunningTaskOperation;
import com.atlassian.diagnostics.noisyneighbour.operations.webpanel.TemplateRendererTimeEventOperation;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.config.JobId;

import host.HostClusterLockService;
import host.HostSchedulerService;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.atlassian.diagnostics.noisyneighbour.RunningHost.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NoisyNeighbourServiceTest {
    /**
     * Echoes the key after a fixed prefix, so a description shows which i18n key it came from.
     */
    private final I18nResolver i18nResolver = key -> "text of " + key;
    private final HostSchedulerService schedulerService = new HostSchedulerService(1);
    private final NoisyNeighbourService service = new NoisyNeighbourService(List.of(
            new NoOpNeighbourOperation(i18nResolver),
            new LongRunningTaskOperation(i18nResolver),
            new TemplateRendererTimeEventOperation(i18nResolver, (template, context, writer) -> {
                // Makes TEMPLATE_RENDERER fail, with this IOException as the cause the service
                // passes on.
                throw new IOException("cannot render " + template);
            }),
            new SchedulerSlowJobOperation(schedulerService, i18nResolver),
            new ClusterLockOperation(new HostClusterLockService(), i18nResolver)));

    @AfterEach
    void stopAll() {
        // Stops whatever NOOP executions a test left running, and has SCHEDULER_SLOW_JOB's
        // terminate() called even if nothing of it runs.
        service.stopOperations(List.of("NOOP", "SCHEDULER_SLOW_JOB"));
        schedulerService.getExecutor().shutdownNow();
    }

    @Test
    void listsOperationsByKeyWithTheirDescriptions() {
        final List<NoisyNeighbourOperationDescription> operations = service.getAllOperations();
        // The keys come back in alphabetical order although the list above is in another order;
        // NOOP comes third, hence get(2).
        assertEquals(List.of("CLUSTER_LOCK", "LONG_RUNNING_TASK_OPERATION", "NOOP", "SCHEDULER_SLOW_JOB",
                "TEMPLATE_RENDERER"), operations.stream().map(NoisyNeighbourOperationDescription::getKey)
                .collect(Collectors.toList()));
        assertEquals("text of noisyneighbour.operation.description.NOOP", operations.get(2).getDescription());
    }

    @Test
    void runningOperationsAreThoseWithAnExecutionNotYetEnded() {
        service.startOperationManyTimes("NOOP", 2);
        // NOOP's two executions keep running, while LONG_RUNNING_TASK_OPERATION has ended by the
        // time the wait returns, so only NOOP counts.
        service.startOperationAndWait("LONG_RUNNING_TASK_OPERATION");
        assertEquals(Set.of("NOOP"), service.getAllRunningOperations());

        service.stopAllRunningOperations();
        // Cancelled futures count as done at once, so the running set empties without waiting for
        // the threads.
        assertEquals(Set.of(), service.getAllRunningOperations());
    }

    @Test
    void waitingOnAnUnknownOrFailingOperationThrows() {
        // The unknown key throws before anything is submitted.
        assertThrows(NoSuchElementException.class, () -> service.startOperationAndWait("NO_SUCH_OPERATION"));
        final IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> service.startOperationAndWait("TEMPLATE_RENDERER"));
        // The IOException reaches the caller as the cause of the IllegalStateException, unwrapped
        // from the ExecutionException.
        assertEquals(IOException.class, failure.getCause().getClass());
    }

    @Test
    void aFullPoolRefusesStartsUntilAStopInterruptsItsExecutions() {
        service.startOperationManyTimes("NOOP", NoisyNeighbourService.MAX_EXECUTIONS);
        // All 50 threads are busy and the queue holds nothing, so this start is rejected before
        // any wait.
        assertThrows(RejectedExecutionException.class, () -> service.startOperationAndWait("LONG_RUNNING_TASK_OPERATION"));

        service.stopOperations(List.of("NOOP"));
        // Cancelling interrupts the NOOP threads, but a thread is free only once its execute()
        // returns, so the start is retried until the pool takes it.
        await("the interrupted executions free their threads", () -> {
            try {
                service.startOperations(List.of("LONG_RUNNING_TASK_OPERATION"));
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        });
    }

    @Test
    void aStopCallsTerminateEvenWhenNothingRuns() {
        service.startOperationAndWait("SCHEDULER_SLOW_JOB");
        // Its execution has already ended, so nothing of it counts as running.
        assertEquals(Set.of(), service.getAllRunningOperations());

        service.stopOperations(List.of("SCHEDULER_SLOW_JOB"));
        // Stopping it still calls terminate(), which leaves its job unscheduled.
        assertFalse(schedulerService.isScheduled(JobId.of("SCHEDULER_SLOW_JOB")));
    }

    @Test
    void aStopGoesOnPastATerminateThatThrows() {
        service.startOperations(List.of("NOOP"));

        // CLUSTER_LOCK's terminate() unlocks a lock that this thread does not hold, which throws.
        service.stopOperations(List.of("CLUSTER_LOCK", "NOOP"));
        // NOOP's executions were still cancelled after the failure for CLUSTER_LOCK was logged.
        assertEquals(Set.of(), service.getAllRunningOperations());
    }
}
