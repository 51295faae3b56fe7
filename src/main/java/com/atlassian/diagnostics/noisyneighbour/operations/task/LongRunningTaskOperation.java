/*
 * Provides a diagnostic operation that, when executed, runs one short task built on the core
 * long-running task base class on the calling thread. The key is fixed, and the description is
 * resolved through the i18n resolver under a message key ending in that key. execute creates a
 * fresh task on every call, so no task state carries over between runs.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.task;

import com.atlassian.core.task.longrunning.AbstractLongRunningTask;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class LongRunningTaskOperation implements NoisyNeighbourOperation {
    private final static Logger logger = LoggerFactory.getLogger(LongRunningTaskOperation.class);

    private static final String KEY = "LONG_RUNNING_TASK_OPERATION";
    private final I18nResolver i18nResolver;

    public LongRunningTaskOperation(
            @ComponentImport final I18nResolver i18nResolver
    ) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        // The message key is the fixed prefix plus KEY, so renaming KEY also needs a matching
        // entry in the message bundle.
        return i18nResolver.getText("noisyneighbour.operation.description." + KEY);
    }

    /**
     * Tests {@link AbstractLongRunningTask}.
     */
    @Override
    public void execute() {
        MyLongRunningTask longRunningTask = new MyLongRunningTask();

        // The task runs synchronously, so execute returns only after the sleep below finishes or
        // is interrupted.
        longRunningTask.run();
    }

    private static class MyLongRunningTask extends AbstractLongRunningTask {
        @Override
        public void run() {
            try {
                super.run();
                // The base class run executes first, and this 100 ms sleep keeps it and the
                // stopTimer call at least 100 ms apart.
                Thread.sleep(100);
                stopTimer();
            } catch (InterruptedException e) {
                logger.error("{} was interrupted: {}", MyLongRunningTask.class.getName(), e);
                // Restores the interrupt flag that the caught exception cleared, so code above
                // execute can still see it; stopTimer is skipped on this path.
                Thread.currentThread().interrupt();
            }
        }

        protected ResourceBundle getResourceBundle() {
            return null;
        }

        public String getName() {
            return "myLongRunningTask";
        }
    }
}
