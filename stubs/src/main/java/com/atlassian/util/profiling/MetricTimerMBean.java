/* Stand-in for an outside profiling library: the management interface of one metric's timer. */
package com.atlassian.util.profiling;

public interface MetricTimerMBean {
    /** The timings started and closed. */
    long getCount();
}
