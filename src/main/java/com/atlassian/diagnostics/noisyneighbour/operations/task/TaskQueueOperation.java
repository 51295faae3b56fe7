/*
 * Provides a diagnostic operation that pushes slow tasks through two core task-manager setups and
 * waits for each one to drain. A multi-queue manager is built over a two-entry map of named
 * queues, and a single-queue manager over its own default queue. Both are fields created with the
 * component, so every execute call reuses the same managers. execute first adds one 150 ms task
 * per named queue and flushes, then adds two tasks to the single-queue manager and flushes that.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.task;

import com.atlassian.core.task.DefaultMultiQueueTaskManager;
import com.atlassian.core.task.DefaultTaskManager;
import com.atlassian.core.task.DefaultTaskQueue;
import com.atlassian.core.task.ErrorQueuedTaskQueue;
import com.atlassian.core.task.Task;
import com.atlassian.core.task.TaskQueue;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class TaskQueueOperation implements NoisyNeighbourOperation {
    private final static Logger logger = LoggerFactory.getLogger(TaskQueueOperation.class);

    private static final String KEY = "TASK_QUEUE_OPERATION";
    private final I18nResolver i18nResolver;
    /**
     * The map keys are the queue names that execute passes to addTask below; the insertion order
     * of ImmutableMap fixes the order in which tasks are added.
     */
    private final Map<String, TaskQueue> queues =
            ImmutableMap.of(
                    "DefaultTaskQueue", new DefaultTaskQueue(),
                    "ErrorQueuedTaskQueue", new ErrorQueuedTaskQueue());
    private final DefaultMultiQueueTaskManager multiQueueTaskManager = new DefaultMultiQueueTaskManager(queues);
    private final DefaultTaskManager defaultTaskManager = new DefaultTaskManager(new DefaultTaskQueue());

    public TaskQueueOperation(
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
        return i18nResolver.getText("noisyneighbour.operation.description." + KEY);
    }

    /**
     * Tests {@link com.atlassian.core.task.TaskQueue} implementations
     */
    @Override
    public void execute() {
        logger.debug("Testing DefaultMultiQueueTaskManager, added {} queues", queues.keySet().size());

        // Adds one task per map key, so two tasks of about 150 ms each are queued before the
        // flush.
        queues.keySet().forEach(queue -> multiQueueTaskManager.addTask(queue, slowTask()));

        multiQueueTaskManager.flush();

        logger.debug("Finished testing DefaultMultiQueueTaskManager");
        logger.debug("Testing DefaultTaskManager, added 2 tasks");

        defaultTaskManager.addTask(slowTask());
        defaultTaskManager.addTask(slowTask());
        defaultTaskManager.flush();
    }

    private Task slowTask() {
        // The intersection cast makes the lambda both a Task and Serializable. The sleep's checked
        // InterruptedException compiles only because the Task method declares that it throws it.
        return (Task & Serializable) () -> TimeUnit.MILLISECONDS.sleep(150L);
    }
}
