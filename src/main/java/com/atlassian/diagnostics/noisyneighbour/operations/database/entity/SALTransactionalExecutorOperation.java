/*
 * Operation SAL_TRANSACTIONAL_EXECUTOR builds a SAL transactional executor and runs a callback
 * that sleeps one second while holding the connection it is given, without issuing any SQL. A new
 * executor is created on every execute call rather than kept in a field. The description is
 * resolved through i18n under a fixed prefix plus the key.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.entity;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class SALTransactionalExecutorOperation implements NoisyNeighbourOperation {

    private static final Logger logger = LoggerFactory.getLogger(SALTransactionalExecutorOperation.class);

    private static final String KEY = "SAL_TRANSACTIONAL_EXECUTOR";

    /**
     * Milliseconds for Thread.sleep, giving a one-second hold.
     */
    private static final int ONE_SECOND = 1000;

    private final I18nResolver i18nResolver;
    private final TransactionalExecutorFactory transactionalExecutorFactory;

    public SALTransactionalExecutorOperation(@ComponentImport final I18nResolver i18nResolver,
                                             @ComponentImport final TransactionalExecutorFactory transactionalExecutorFactory) {
        this.i18nResolver = i18nResolver;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + KEY);
    }

    @Override
    public void execute() {
        // The arguments are readOnly = false and requiresNew = true, so the callback runs in a
        // new, writable transaction.
        final TransactionalExecutor transactionalExecutor = transactionalExecutorFactory.createExecutor(false, true);
        // The connection parameter is unused; the callback only keeps it open for the length of
        // the sleep.
        transactionalExecutor.execute(connection -> {
            try {
                Thread.sleep(ONE_SECOND);
                return null;
            } catch (InterruptedException e) {
                // InterruptedException is checked and cannot leave the callback, so it is wrapped
                // and surfaces from execute as a RuntimeException.
                throw new RuntimeException(e);
            }
        });
    }
}
