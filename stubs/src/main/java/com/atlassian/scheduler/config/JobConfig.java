/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.scheduler.config;

import java.util.Date;

public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final RunMode runMode;
    private final Schedule schedule;

    private JobConfig(final JobRunnerKey jobRunnerKey, final RunMode runMode, final Schedule schedule) {
        this.jobRunnerKey = jobRunnerKey;
        this.runMode = runMode;
        this.schedule = schedule;
    }

    /** A job for the runner, run once now, on this node, until a schedule is given. */
    public static JobConfig forJobRunnerKey(final JobRunnerKey jobRunnerKey) {
        // This stub defaults to RUN_LOCALLY, but the scheduler library defaults to
        // RUN_ONCE_PER_CLUSTER.
        return new JobConfig(jobRunnerKey, RunMode.RUN_LOCALLY, Schedule.runOnce(new Date()));
    }

    public JobConfig withRunMode(final RunMode runMode) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }

    public JobConfig withSchedule(final Schedule schedule) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
