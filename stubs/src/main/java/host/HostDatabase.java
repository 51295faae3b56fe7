/*
 * Part of the host stand-in: the H2 database behind a bounded connection pool, and transactions
 * on it. A transaction binds its connection to the thread, so that work called inside it joins it.
 */
package host;

import com.atlassian.sal.api.rdbms.TransactionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;

public class HostDatabase implements TransactionalExecutorFactory {
    private final JdbcConnectionPool pool;
    private final ThreadLocal<Connection> boundConnection = new ThreadLocal<>();

    public HostDatabase(final String url, final int maxConnections) {
        pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(maxConnections);
    }

    public JdbcConnectionPool getPool() {
        return pool;
    }

    /**
     * Runs the work in the thread's transaction where there is one and it may join it; else takes
     * a connection from the pool, runs the work in one transaction, commits it (rolls it back when
     * the work throws) and gives the connection back.
     */
    public <T> T inTransaction(final boolean joinExisting, final boolean readOnly, final Work<T> work) {
        final Connection outer = boundConnection.get();
        try {
            if (joinExisting && outer != null) {
                return work.apply(outer);
            }
            try (Connection connection = pool.getConnection()) {
                connection.setAutoCommit(false);
                connection.setReadOnly(readOnly);
                boundConnection.set(connection);
                try {
                    final T result = work.apply(connection);
                    connection.commit();
                    return result;
                } catch (SQLException | RuntimeException | Error e) {
                    connection.rollback();
                    throw e;
                } finally {
                    boundConnection.set(outer);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public TransactionalExecutor createReadOnly() {
        return createExecutor(true, false);
    }

    @Override
    public TransactionalExecutor createExecutor(final boolean readOnly, final boolean requiresNew) {
        return new TransactionalExecutor() {
            @Override
            public TransactionalExecutor newTransaction() {
                return createExecutor(readOnly, true);
            }

            @Override
            public <A> A execute(final TransactionCallback<A> callback) {
                return inTransaction(!requiresNew, readOnly, callback::execute);
            }
        };
    }

    @FunctionalInterface
    public interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }
}
