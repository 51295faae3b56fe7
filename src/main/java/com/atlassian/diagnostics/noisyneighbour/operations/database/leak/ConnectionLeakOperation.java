/*
 * Shared base for the connection-leak operations. It resolves each subclass's description from its
 * getKey. It also provides the 16-minute sleep that subclasses call inside an open transaction to
 * keep its connection in use.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.leak;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectionLeakOperation implements NoisyNeighbourOperation {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionLeakOperation.class);
    private final I18nResolver i18nResolver;

    protected ConnectionLeakOperation(final I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    protected void sleep() {
        try {
            // An interruption is logged and the flag restored instead of being thrown, so the
            // subclass callback continues after a shortened sleep.
            TimeUnit.MINUTES.sleep(16);
        } catch (InterruptedException e) {
            logger.error("Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }
}
