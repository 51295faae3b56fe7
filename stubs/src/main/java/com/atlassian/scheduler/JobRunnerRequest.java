/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.scheduler;

/** What the scheduler tells a runner of the run; this plug-in reads none of it. */
public interface JobRunnerRequest {
}
