/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.core.task;

/** A queue that keeps its failed tasks aside in an error queue instead of dropping them. */
public class ErrorQueuedTaskQueue extends DefaultTaskQueue {
    private final TaskQueue errorQueue = new DefaultTaskQueue();

    @Override
    protected void handleException(final Task task, final Exception e) {
        super.handleException(task, e);
        errorQueue.addTask(task);
    }
}
