/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse();

    private JobRunnerResponse() {
    }

    public static JobRunnerResponse success() {
        return SUCCESS;
    }
}
