/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.core.task;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTaskQueue implements TaskQueue {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTaskQueue.class);
    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();

    @Override
    public void addTask(final Task task) {
        tasks.add(task);
    }

    @Override
    public void flush() {
        Task task;
        while ((task = tasks.poll()) != null) {
            try {
                task.execute();
            } catch (Exception e) {
                handleException(task, e);
            }
        }
    }

    /** A failed task is logged and dropped. */
    protected void handleException(final Task task, final Exception e) {
        logger.error("Task failed: {}", task, e);
    }
}
