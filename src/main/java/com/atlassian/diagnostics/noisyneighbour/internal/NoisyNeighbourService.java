/*
 * Keeps the injected operations in a registry sorted by key and runs every start as a task on a
 * thread pool with no queue and at most MAX_EXECUTIONS threads. For each key it keeps a concurrent
 * set of that key's unfinished executions. A task joins the set before it is handed to the pool
 * and leaves it from its done() hook, whether it ends, fails or is cancelled. The running
 * operations are read from these sets, and a stop cancels each execution with an interrupt, then
 * calls the operation's terminate().
 */
package com.atlassian.diagnostics.noisyneighbour.internal;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs the plug-in's operations, each execution on a thread of a bounded pool, and stops them.
 */
@Component
public class NoisyNeighbourService {
    /**
     * The most executions that run at once; a start beyond them is rejected.
     */
    public static final int MAX_EXECUTIONS = 50;

    private static final Logger logger = LoggerFactory.getLogger(NoisyNeighbourService.class);

    /**
     * Filled only in the constructor and only read afterwards; being a TreeMap, it makes
     * getAllOperations list the operations sorted by key.
     */
    private final Map<String, NoisyNeighbourOperation> operations = new TreeMap<>();
    /**
     * One set per key that was ever started; sets are only emptied, never removed, so a key can
     * map to an empty set.
     */
    private final Map<String, Set<Future<?>>> executions = new ConcurrentHashMap<>();
    /**
     * Core size 0 lets idle threads end after 60 seconds; the SynchronousQueue holds no task, so
     * with 50 threads busy the pool's default policy rejects the next one with
     * RejectedExecutionException.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, MAX_EXECUTIONS,
            60L, TimeUnit.SECONDS, new SynchronousQueue<>());

    @Autowired
    public NoisyNeighbourService(final List<NoisyNeighbourOperation> operations) {
        // When two operations share a key, the later one in the list replaces the earlier.
        operations.forEach(operation -> this.operations.put(operation.getKey(), operation));
    }

    public List<NoisyNeighbourOperationDescription> getAllOperations() {
        return operations.values().stream()
                .map(operation -> new NoisyNeighbourOperationDescription(operation.getKey(),
                        operation.getLocalizedDescription()))
                .collect(Collectors.toList());
    }

    public Set<String> getAllRunningOperations() {
        // A future can still sit in its set just after it completes, because FutureTask wakes its
        // waiters before calling done(); the isDone() filter keeps such a key out. The TreeSet
        // returns the keys sorted.
        return executions.entrySet().stream()
                .filter(entry -> entry.getValue().stream().anyMatch(execution -> !execution.isDone()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    public void startOperations(final Collection<String> operationKeys) {
        // An unknown key throws from start() and leaves the later keys unstarted, while the
        // earlier ones keep running.
        operationKeys.forEach(this::start);
    }

    /**
     * Starts the operation and returns once that execution has ended or was stopped.
     *
     * @throws NoSuchElementException     when no operation has the key
     * @throws RejectedExecutionException when the pool has no thread for it
     * @throws IllegalStateException      when the execution failed
     */
    public void startOperationAndWait(final String operationKey) {
        final Future<?> execution = start(operationKey);
        try {
            // Blocks until the execution completes; a stop through cancel(true) surfaces here as
            // CancellationException.
            execution.get();
        } catch (CancellationException e) {
            logger.debug("Execution of {} was stopped", operationKey);
        } catch (ExecutionException e) {
            throw new IllegalStateException(operationKey + " failed", e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting further, while the execution
            // keeps running.
            Thread.currentThread().interrupt();
        }
    }

    public void startOperationManyTimes(final String operationKey, final int numberOfExecutions) {
        // A count of zero or less starts nothing; a rejection partway through leaves the
        // executions already started running.
        for (int i = 0; i < numberOfExecutions; i++) {
            start(operationKey);
        }
    }

    /**
     * Interrupts the executions of each operation and calls its terminate().
     */
    public void stopOperations(final Collection<String> operationKeys) {
        for (final String operationKey : operationKeys) {
            final NoisyNeighbourOperation operation = operations.get(operationKey);
            if (operation == null) {
                logger.warn("No operation to stop with key {}", operationKey);
                continue;
            }
            // A key never started has no set, hence the empty default. Cancelling runs done(),
            // which removes the future from the set being iterated; the set's weakly consistent
            // iterator allows that.
            executions.getOrDefault(operationKey, Set.of()).forEach(execution -> execution.cancel(true));
            try {
                // Called even when nothing of the key runs, so an operation can release what it
                // left behind after its execution ended.
                operation.terminate();
            } catch (RuntimeException e) {
                // Caught per key, so one failing terminate() does not keep the remaining keys from
                // being stopped.
                logger.error("Terminating {} failed", operationKey, e);
            }
        }
    }

    public void stopAllRunningOperations() {
        // Only keys with an unfinished execution are stopped, so terminate() is not called for
        // idle operations.
        stopOperations(getAllRunningOperations());
    }

    private Future<?> start(final String operationKey) {
        final NoisyNeighbourOperation operation = operations.get(operationKey);
        if (operation == null) {
            throw new NoSuchElementException("No operation with key " + operationKey);
        }
        final Set<Future<?>> running = executions.computeIfAbsent(operationKey, key -> ConcurrentHashMap.newKeySet());
        final FutureTask<Void> execution = new FutureTask<>(() -> {
            execute(operation);
            return null;
        }) {
            @Override
            protected void done() {
                running.remove(this);
            }
        };
        // Added before submission, because a short task could otherwise finish and run done()
        // before the add, leaving a finished future in the set for good.
        running.add(execution);
        try {
            executor.execute(execution);
        } catch (RejectedExecutionException e) {
            // A rejected task never runs, so done() would not remove it.
            running.remove(execution);
            throw new RejectedExecutionException("No thread free to run " + operationKey, e);
        }
        return execution;
    }

    private static void execute(final NoisyNeighbourOperation operation) throws Exception {
        logger.debug("Executing {}", operation.getKey());
        try {
            operation.execute();
        } catch (InterruptedException e) {
            logger.debug("{} was stopped", operation.getKey());
        } catch (Exception e) {
            logger.error("{} failed", operation.getKey(), e);
            // Rethrown so the FutureTask records it, and get() reports it as the cause of an
            // ExecutionException.
            throw e;
        }
    }
}
