/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.core.task;

public interface TaskQueue {
    void addTask(Task task);

    /** Runs every queued task, in the order they were added, and empties the queue. */
    void flush();
}
