/*
 * Stand-in for an outside profiling library that cannot be had here: only the members this
 * plug-in calls. Each metric name and tag set is one timer, registered on the platform MBean
 * server with a Count attribute that counts the timings started and closed.
 */
package com.atlassian.util.profiling;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.ObjectName;

public final class Metrics {
    /** The host setting that says whether metrics are recorded; on unless set to false. */
    public static final String ENABLED_PROPERTY = "host.metrics.enabled";
    private static final String DOMAIN = "com.atlassian.profiling";
    private static final Pattern NEEDS_QUOTES = Pattern.compile("[,=:\"*?\\n]");
    private static final MetricsConfiguration CONFIGURATION = new MetricsConfiguration();
    private static final Map<ObjectName, MetricTimer> TIMERS = new ConcurrentHashMap<>();

    private Metrics() {
    }

    public static Builder metric(final String name) {
        return new Builder(name);
    }

    public static MetricsConfiguration getConfiguration() {
        return CONFIGURATION;
    }

    private static MetricTimer register(final ObjectName objectName) {
        final MetricTimer timer = new MetricTimer();
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(timer, objectName);
        } catch (JMException e) {
            throw new IllegalStateException("Could not register metric " + objectName, e);
        }
        return timer;
    }

    public static final class MetricsConfiguration {
        private volatile boolean enabled;

        private MetricsConfiguration() {
            reloadConfigs();
        }

        public void reloadConfigs() {
            enabled = !"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY));
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static final class Builder {
        private final String name;
        private final Map<String, String> tags = new LinkedHashMap<>();

        private Builder(final String name) {
            this.name = name;
        }

        public Builder tag(final String key, final String value) {
            tags.put(key, value);
            return this;
        }

        public LongRunningMetricTimer longRunningTimer() {
            return new LongRunningMetricTimer(objectName());
        }

        private ObjectName objectName() {
            final StringBuilder name = new StringBuilder(DOMAIN).append(":type=metrics,name=").append(quoted(this.name));
            tags.forEach((key, value) -> name.append(",tag.").append(key).append('=').append(quoted(value)));
            try {
                return new ObjectName(name.toString());
            } catch (JMException e) {
                throw new IllegalArgumentException("Invalid metric " + name, e);
            }
        }

        private static String quoted(final String value) {
            return NEEDS_QUOTES.matcher(value).find() ? ObjectName.quote(value) : value;
        }
    }

    public static final class LongRunningMetricTimer {
        private final ObjectName objectName;

        private LongRunningMetricTimer(final ObjectName objectName) {
            this.objectName = objectName;
        }

        /** Starts a timing; closing it counts it on the timer's MBean. Not recorded while metrics are off. */
        public Ticker start() {
            if (!CONFIGURATION.isEnabled()) {
                return () -> {
                };
            }
            final MetricTimer timer = TIMERS.computeIfAbsent(objectName, Metrics::register);
            // Closing only counts the timing; this stub measures no elapsed time, which a
            // profiling-library timer records.
            return timer::record;
        }
    }

    @FunctionalInterface
    public interface Ticker extends AutoCloseable {
        @Override
        void close();
    }
}
