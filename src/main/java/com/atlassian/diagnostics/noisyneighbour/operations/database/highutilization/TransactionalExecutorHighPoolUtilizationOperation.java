/*
 * Same pool-saturation simulation, but through SAL's transactional executor. Each task opens a
 * read-only transaction and sleeps inside its callback without running any query. The connection
 * handed to the callback stays idle until the sleep ends or terminate interrupts the thread.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.highutilization;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class TransactionalExecutorHighPoolUtilizationOperation extends HighPoolUtilizationOperation {

    private final TransactionalExecutorFactory executorFactory;

    @Autowired
    public TransactionalExecutorHighPoolUtilizationOperation(@ComponentImport final I18nResolver i18nResolver,
                                                             @ComponentImport final TransactionalExecutorFactory executorFactory) {
        super(i18nResolver);
        this.executorFactory = executorFactory;
    }

    @Override
    public String getKey() {
        return "TRANSACTIONAL_EXECUTOR_DB_POOL_HIGH_UTILIZATION";
    }

    @Override
    protected void getNewConnectionAndHoldOntoIt() {
        // A new read-only executor is built on each call. The callback returns null because its
        // result is never used.
        executorFactory.createReadOnly().newTransaction().execute((connection) -> {
            sleep();
            return null;
        });
    }

}
