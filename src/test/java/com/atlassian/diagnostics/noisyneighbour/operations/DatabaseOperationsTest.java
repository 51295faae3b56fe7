/*
 * Runs database operations on the shared host and watches its H2 connection pool. The tests check
 * how many connections are active while an operation runs, after it ends or is stopped, and how
 * long it takes. The tests that take connections expect them all back in the pool at the end.
 */
package com.atlassian.diagnostics.noisyneighbour.operations;

import com.atlassian.diagnostics.noisyneighbour.operations.database.entity.NoisyNeighbourEntity;

import host.HostActiveObjects;
import host.HostDatabase;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.atlassian.diagnostics.noisyneighbour.RunningHost.await;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.blockAsync;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.millisToRun;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.service;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.start;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.stop;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseOperationsTest {
    private final JdbcConnectionPool pool = service(HostDatabase.class).getPool();

    @ParameterizedTest
    @ValueSource(strings = {"SAL_TRANSACTIONAL_EXECUTOR", "AO_EXECUTE_IN_TRANSACTION"})
    void holdsAConnectionForASecondInATransaction(final String operationKey) throws Exception {
        final long start = System.nanoTime();
        // Sent asynchronously so the pool can be watched while the call blocks.
        final CompletableFuture<HttpResponse<String>> response = blockAsync(operationKey);
        await("a connection is taken", () -> pool.getActiveConnections() == 1);
        assertEquals(200, response.get().statusCode());
        // 1_000_000_000 ns is one second, measured from before the request was sent.
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        // Checked right after the response, so the connection was given back before the call
        // answered.
        assertEquals(0, pool.getActiveConnections());
    }

    @Test
    void entityManagerCreatesAndDeletesARow() {
        final HostActiveObjects activeObjects = service(HostActiveObjects.class);
        final NoisyNeighbourEntity before = activeObjects.create(NoisyNeighbourEntity.class);

        millisToRun("AO_ENTITY_MANAGER");

        // The operation took the next ID for its row and deleted every row, this test's too.
        assertEquals(0, activeObjects.count(NoisyNeighbourEntity.class));
        final NoisyNeighbourEntity after = activeObjects.create(NoisyNeighbourEntity.class);
        // If the row created here has ID 5, the operation's row gets 6 and this one 7, so the gap
        // of two shows the operation's own insert.
        assertEquals(before.getID() + 2, after.getID());
        // Removed so the table is left as empty as the operation left it.
        activeObjects.delete(after);
    }

    @ParameterizedTest
    @ValueSource(strings = {"ACTIVE_OBJECTS_SLOW_DB_QUERY", "TRANSACTIONAL_EXECUTOR_SLOW_DB_QUERY"})
    void slowQuerySpendsTenSecondsInTheDatabase(final String operationKey) {
        final long millis = millisToRun(operationKey);
        // At least the 10 s spent in the database, and below 15 s in all.
        assertTrue(millis >= 10_000 && millis < 15_000, operationKey + " took " + millis + " ms");
    }

    @ParameterizedTest
    @ValueSource(strings = {"ACTIVE_OBJECTS_LEAK", "TRANSACTIONAL_EXECUTOR_LEAK"})
    void leakHoldsAConnectionUntilStopped(final String operationKey) throws Exception {
        // Returns once the operation has been started; the operation keeps running in the
        // background.
        start(operationKey);
        await("the connection is taken", () -> pool.getActiveConnections() == 1);
        Thread.sleep(500);
        // Half a second later the connection is still taken, so it is held rather than briefly
        // used.
        assertEquals(1, pool.getActiveConnections());

        stop(operationKey);
        // Stopping interrupts the operation, which must then release its connection.
        await("the connection is given back", () -> pool.getActiveConnections() == 0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"ACTIVE_OBJECTS_DB_POOL_HIGH_UTILIZATION", "TRANSACTIONAL_EXECUTOR_DB_POOL_HIGH_UTILIZATION"})
    void highUtilizationKeepsEveryConnectionBusyUntilStopped(final String operationKey) {
        // Run twice, so a second start after a stop must again take every connection, which it
        // could not do if the stop had left a connection taken.
        for (int run = 0; run < 2; run++) {
            start(operationKey);
            await("every connection is busy", () -> pool.getActiveConnections() == pool.getMaxConnections());

            stop(operationKey);
            await("the connections are given back", () -> pool.getActiveConnections() == 0);
        }
    }
}
