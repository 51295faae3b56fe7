/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(final String message) {
        super(message);
    }
}
