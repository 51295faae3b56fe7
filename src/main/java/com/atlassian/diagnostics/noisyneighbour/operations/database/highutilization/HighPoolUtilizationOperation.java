/*
 * Base for operations that saturate a connection pool. execute submits MAX_CONNECTIONS copies of
 * the subclass's holding method to a fixed pool of the same size, so all of them run at once and
 * each blocks in sleep for 16 minutes. terminate stops those threads with shutdownNow, which ends
 * their sleeps early, and installs a fresh pool so execute can run again.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.highutilization;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HighPoolUtilizationOperation implements NoisyNeighbourOperation {

    private static final Logger logger = LoggerFactory.getLogger(HighPoolUtilizationOperation.class);

    /**
     * Used both as the thread count and as the number of tasks submitted, so each of the 200 tasks
     * gets its own thread and none waits in the queue.
     */
    private static final int MAX_CONNECTIONS = 200;
    private final I18nResolver i18nResolver;

    /**
     * Marked volatile so that a pool replaced by terminate on one thread is seen by execute on
     * another.
     */
    private volatile ExecutorService threadPool = Executors.newFixedThreadPool(MAX_CONNECTIONS);

    protected HighPoolUtilizationOperation(final I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void execute() {
        // The field is read once, so all submissions in this call go to the same pool even if
        // terminate replaces it partway through.
        final ExecutorService pool = threadPool;
        for (int count = 0; count < MAX_CONNECTIONS; count++) {
            pool.submit(this::getNewConnectionAndHoldOntoIt);
        }
    }

    @Override
    public void terminate() {
        // shutdownNow interrupts running tasks and drops queued ones. A shut-down executor rejects
        // new tasks, so the replacement pool is needed for the next execute.
        threadPool.shutdownNow();
        threadPool = Executors.newFixedThreadPool(MAX_CONNECTIONS);
    }

    protected abstract void getNewConnectionAndHoldOntoIt();

    protected void sleep() {
        try {
            // If interrupted, this logs the error, restores the interrupt flag and returns
            // normally. The caller's callback then carries on with whatever follows the sleep.
            TimeUnit.MINUTES.sleep(16);
        } catch (InterruptedException e) {
            logger.error("Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }
}
