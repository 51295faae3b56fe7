/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.core.task;

import java.util.Map;

public class DefaultMultiQueueTaskManager {
    private final Map<String, TaskQueue> queues;

    public DefaultMultiQueueTaskManager(final Map<String, TaskQueue> queues) {
        this.queues = queues;
    }

    /** Adds the task to the named queue; there is no queue of an unknown name. */
    public void addTask(final String queueName, final Task task) {
        final TaskQueue queue = queues.get(queueName);
        if (queue == null) {
            throw new IllegalArgumentException("No task queue named " + queueName);
        }
        queue.addTask(task);
    }

    public void flush() {
        queues.values().forEach(TaskQueue::flush);
    }
}
