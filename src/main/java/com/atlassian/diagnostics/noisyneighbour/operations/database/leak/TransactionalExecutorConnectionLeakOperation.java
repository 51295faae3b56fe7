/*
 * Holds a read-only SAL transaction open on the calling thread. The callback sleeps for 16 minutes
 * and then runs "select 1" on the connection it was given, so that connection is in use from start
 * to finish. execute blocks its caller for the whole time and does not use the query's result.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.leak;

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
public class TransactionalExecutorConnectionLeakOperation extends ConnectionLeakOperation {

    /**
     * This logger is separate from the base class's, so query failures are logged under this
     * class's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(TransactionalExecutorConnectionLeakOperation.class);
    private final TransactionalExecutorFactory executorFactory;

    @Autowired
    public TransactionalExecutorConnectionLeakOperation(@ComponentImport final I18nResolver i18nResolver,
                                                        @ComponentImport final TransactionalExecutorFactory executorFactory) {
        super(i18nResolver);
        this.executorFactory = executorFactory;
    }

    @Override
    public String getKey() {
        return "TRANSACTIONAL_EXECUTOR_LEAK";
    }

    @Override
    public void execute() {
        executorFactory.createReadOnly().newTransaction().execute((connection) -> {
            // An SQLException from createStatement, execute or closing the statement is logged and
            // turned into false. This keeps it inside the callback.
            try {
                sleep();
                try (Statement statement = connection.createStatement()) {
                    // For a select, statement.execute returns true because the result is a result
                    // set. That value goes back through the transaction but is not used by
                    // execute.
                    return statement.execute("select 1");
                }
            } catch (SQLException e) {
                logger.error("Query execution failed", e);
                return false;
            }
        });
    }
}
