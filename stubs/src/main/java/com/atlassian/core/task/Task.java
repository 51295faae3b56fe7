/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
