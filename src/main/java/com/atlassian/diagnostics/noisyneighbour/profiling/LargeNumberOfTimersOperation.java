/*
 * Provides a diagnostic operation that creates many short-lived long-running timers through the
 * profiling metrics API, in a tight loop on the calling thread. The key and description follow the
 * same pattern as the other operations.
 */
package com.atlassian.diagnostics.noisyneighbour.profiling;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.util.profiling.Metrics;

import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class LargeNumberOfTimersOperation implements NoisyNeighbourOperation {
    private static final String KEY = "LARGE_NUMBER_OF_TIMERS_OPERATION";
    private final I18nResolver i18nResolver;

    public LargeNumberOfTimersOperation(@ComponentImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void execute() throws Exception {
        for (int i = 0; i < 1_000; i++) {
            // Each of the 1,000 iterations tags the same metric name with a new random UUID, so
            // every timer carries a distinct tag value. Calling start and then close at once makes
            // each timer's duration close to zero.
            Metrics.metric(
                    "noisy-neighbor.LargeNumberOfTimersOperation")
                    .tag("uuid", UUID.randomUUID().toString())
                    .longRunningTimer()
                    .start()
                    .close();
        }
    }
}
