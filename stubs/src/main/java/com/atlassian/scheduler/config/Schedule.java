/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.scheduler.config;

import java.util.Date;

/** When a job runs: once at a date, or at a fixed interval from a date (interval 0 for once). */
public final class Schedule {
    private final Date firstRunTime;
    private final long intervalInMillis;

    private Schedule(final Date firstRunTime, final long intervalInMillis) {
        // A null date throws here; the library reads null as now.
        this.firstRunTime = new Date(firstRunTime.getTime());
        this.intervalInMillis = intervalInMillis;
    }

    public static Schedule runOnce(final Date runTime) {
        return new Schedule(runTime, 0);
    }

    public static Schedule forInterval(final long intervalInMillis, final Date firstRunTime) {
        return new Schedule(firstRunTime, intervalInMillis);
    }

    public Date getFirstRunTime() {
        return new Date(firstRunTime.getTime());
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }
}
