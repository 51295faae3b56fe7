/*
 * Operation AO_EXECUTE_IN_TRANSACTION opens an Active Objects transaction and sleeps one second
 * inside it, so the transaction stays open that long while doing no database work; the description
 * is resolved through i18n from the key.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class AOEntityManagerInTransactionOperation implements NoisyNeighbourOperation {

    private static final String KEY = "AO_EXECUTE_IN_TRANSACTION";
    private static final int ONE_SECOND = 1000;
    private final I18nResolver i18nResolver;
    private final ActiveObjects activeObjects;

    public AOEntityManagerInTransactionOperation(@ComponentImport final I18nResolver i18nResolver,
                                                 @ComponentImport("ao")final ActiveObjects activeObjects) {
        this.i18nResolver = i18nResolver;
        this.activeObjects = activeObjects;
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
        activeObjects.executeInTransaction(() -> {
            try {
                // Sleeping inside the callback keeps the transaction open for at least one second.
                Thread.sleep(ONE_SECOND);
                return null;
            } catch (InterruptedException e) {
                // InterruptedException is checked and cannot leave the callback, so it is wrapped
                // and propagates out of execute as a RuntimeException.
                throw new RuntimeException(e);
            }
        });
    }
}
