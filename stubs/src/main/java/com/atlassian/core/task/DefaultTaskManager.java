/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.core.task;

public class DefaultTaskManager {
    private final TaskQueue taskQueue;

    public DefaultTaskManager(final TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
    }

    public void addTask(final Task task) {
        taskQueue.addTask(task);
    }

    public void flush() {
        taskQueue.flush();
    }
}
