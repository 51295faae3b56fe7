/* Stand-in for an outside profiling library: one metric's timer, an MBean. */
package com.atlassian.util.profiling;

import java.util.concurrent.atomic.AtomicLong;

public class MetricTimer implements MetricTimerMBean {
    private final AtomicLong count = new AtomicLong();

    void record() {
        count.incrementAndGet();
    }

    @Override
    public long getCount() {
        return count.get();
    }
}
