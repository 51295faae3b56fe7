/*
 * Runs a database-side sleep through SAL's transactional executor. execute opens a read-only
 * transaction and issues CALL SLEEP(10000) on its connection, blocking the caller until the call
 * returns. On H2 this relies on the alias registered by the base class at startup.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.slowquery;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class TransactionalExecutorSlowQueryOperation extends SlowQueryOperation {

    private static final Logger logger = LoggerFactory.getLogger(TransactionalExecutorSlowQueryOperation.class);

    @Autowired
    public TransactionalExecutorSlowQueryOperation(@ComponentImport final TransactionalExecutorFactory executorFactory,
                                                   @ComponentImport final I18nResolver i18nResolver) {
        super(executorFactory, i18nResolver);
    }

    @Override
    public String getKey() {
        return "TRANSACTIONAL_EXECUTOR_SLOW_DB_QUERY";
    }

    @Override
    public void execute() {
        executorFactory.createReadOnly().newTransaction().execute((connection) -> {
                    try (Statement statement = connection.createStatement()) {
                        // On H2, SLEEP maps to Thread.sleep(long), so 10000 is 10,000
                        // milliseconds, which is 10 seconds.
                        statement.execute("CALL SLEEP(10000)");
                    } catch (SQLException e) {
                        logger.error("Query execution failed", e);
                        // The callback returns true on failure and false on success. execute does
                        // not use the value, so a failure shows only in the log.
                        return true;
                    }
                    return false;
                }
        );
    }

}
