/*
 * Base for the slow-query operations. As a Spring InitializingBean, afterPropertiesSet runs once
 * after construction and tries to register a SLEEP function alias. The alias is backed by
 * Thread.sleep(long), so H2 can run the subclasses' sleep calls. A failure is logged and ignored,
 * so the bean is still created on databases that reject the statement.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.slowquery;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class SlowQueryOperation implements NoisyNeighbourOperation, InitializingBean {

    /**
     * IF NOT EXISTS makes repeated registration harmless. The single argument is passed to
     * Thread.sleep, so it is in milliseconds.
     */
    private final static String H2_CREATE_SLEEP_FUNCTION = "CREATE ALIAS IF NOT EXISTS SLEEP FOR \"java.lang.Thread.sleep(long)\"";

    private final static Logger logger = LoggerFactory.getLogger(SlowQueryOperation.class);
    /**
     * Package-private, so the subclasses in this package can build their own transactions from it.
     */
    final TransactionalExecutorFactory executorFactory;
    private final I18nResolver i18nResolver;

    protected SlowQueryOperation(final TransactionalExecutorFactory executorFactory,
                                 final I18nResolver i18nResolver) {
        this.executorFactory = executorFactory;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        createH2SleepFunction();
    }

    private void createH2SleepFunction() {
        // The registration runs inside a read-only transaction from the same factory that the
        // subclasses use.
        executorFactory.createReadOnly().newTransaction().execute((connection) -> {
            try (Statement statement = connection.createStatement()) {
                logger.debug("Creating sleep function for H2 DB");
                statement.execute(H2_CREATE_SLEEP_FUNCTION);
            } catch (SQLException e) {
                // Only the exception message is logged, not the stack trace. Returning null
                // afterwards lets the transaction complete normally.
                logger.error("Caught exception creating sleep function - ignoring: [{}]", e.getMessage());
            }
            return null;
        });
    }
}
