/*
 * A noisy-neighbour operation under the key NOOP that does no real work. execute loops forever,
 * logging a debug line and sleeping one second per pass. Its description text is looked up by
 * appending the key to a fixed message prefix.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.noop;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class NoOpNeighbourOperation implements NoisyNeighbourOperation {

    private static final String KEY = "NOOP";
    private static final Logger logger = LoggerFactory.getLogger(NoOpNeighbourOperation.class);

    private final I18nResolver i18nResolver;

    @Autowired
    public NoOpNeighbourOperation(@ComponentImport final I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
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
    @SuppressWarnings("InfiniteLoopStatement")
    public void execute() throws Exception {
        while (true) {
            logger.debug("Executing {}", this.getClass().getSimpleName());
            // The only way out of the loop is an interrupt during this sleep. The
            // InterruptedException is not caught here, so it propagates out of execute to its
            // caller.
            Thread.sleep(1000);
        }
    }
}
