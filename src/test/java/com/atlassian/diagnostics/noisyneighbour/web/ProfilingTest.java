/*
 * Exercises the plug-in's JMX REST resource on the running host: listing MBean names, searching
 * them by ObjectName fragments, and checking that the large-number-of-timers operation registers
 * its profiling timers as MBeans. The private helpers reduce the JSON list to a count of this
 * operation's timer names, so tests compare counts before and after a run instead of absolute
 * values. The last test changes the metrics system property and must restore it, since later timer
 * counts depend on metrics being recorded.
 */
package com.atlassian.diagnostics.noisyneighbour.web;

import com.atlassian.util.profiling.Metrics;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static com.atlassian.diagnostics.noisyneighbour.RunningHost.admin;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.millisToRun;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.request;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfilingTest {
    private static final String JMX = "/rest/noisyneighbour/1.0/jmx";
    private static final String TIMER = "noisy-neighbor.LargeNumberOfTimersOperation";
    /**
     * Matches one quoted ObjectName of this operation's timers; group 1 is the whole name and
     * group 2 the tag.uuid, which differs per timer and is used below to search for exactly one.
     */
    private static final Pattern TIMER_NAME = Pattern.compile("\"(com\\.atlassian\\.profiling:name=" + Pattern.quote(TIMER)
            + ",tag\\.uuid=([-0-9a-f]+),type=metrics)\"");

    private static HttpResponse<String> get(final String path) {
        return admin("GET", JMX + path, null);
    }

    /**
     * Each find() resumes after the previous match, so every timer name in the list is counted
     * once.
     */
    private static int timers() {
        final Matcher names = TIMER_NAME.matcher(get("").body());
        int count = 0;
        while (names.find()) {
            count++;
        }
        return count;
    }

    @Test
    void listsAndSearchesTheMBeans() {
        assertTrue(get("").body().contains("\"java.lang:type=Runtime\""));

        // The name parameter holds comma-separated key=value pairs of the ObjectName; these two
        // pick out a single MBean, giving 200 and its attributes.
        final HttpResponse<String> direct = get("/search?name=type=BufferPool,name=direct");
        assertEquals(200, direct.statusCode());
        assertTrue(direct.body().contains("\"ObjectName\":\"java.nio:type=BufferPool,name=direct\""), direct.body());
        assertTrue(direct.body().contains("\"Count\":"));
        assertTrue(get("/type=BufferPool,name=direct").body().contains("\"Name\":\"direct\""));
    }

    @Test
    void refusesSearchesItCannotAnswer() {
        assertEquals(401, send(request("GET", JMX, null, false)).statusCode());
        assertEquals(401, send(request("GET", JMX + "/search?name=type=Runtime", null, false)).statusCode());
        // An empty name, or one adding subCategory=current, is a 400; a name matching nothing, or
        // a match dropped by a minCount above its Count, is a 404.
        assertEquals(400, get("/search?name=").statusCode());
        assertEquals(400, get("/search?name=" + TIMER + ",subCategory=current").statusCode());
        assertEquals(404, get("/search?name=no-such-mbean-anywhere").statusCode());
        assertEquals(404, get("/search?name=type=BufferPool,name=direct&minCount=1000000").statusCode());
    }

    @Test
    void largeNumberOfTimersRecordsAThousandTimersAsMBeans() {
        final int before = timers();
        millisToRun("LARGE_NUMBER_OF_TIMERS_OPERATION");
        // One run adds exactly 1000 timer MBeans.
        assertEquals(before + 1000, timers());

        final HttpResponse<String> candidates = get("/search?name=" + TIMER);
        // A name matching many timers answers 300 listing the candidates; the first one's uuid
        // then narrows the search to one MBean whose body is only its Count of 1.
        assertEquals(300, candidates.statusCode());
        final Matcher one = TIMER_NAME.matcher(candidates.body());
        assertTrue(one.find());
        final HttpResponse<String> timer = get("/search?name=tag.uuid=" + one.group(2));
        assertEquals(200, timer.statusCode());
        assertEquals("{\"Count\":\"1\"}", timer.body());
    }

    @Test
    void reloadProfilingRereadsWhetherMetricsAreRecorded() {
        try {
            System.setProperty(Metrics.ENABLED_PROPERTY, "false");
            // Makes the host re-read the property, so with it false the run below records no
            // timers and the count stays the same.
            assertEquals(204, send(request("POST", "/rest/noisyneighbour/1.0/reloadProfiling", null, false)).statusCode());
            final int before = timers();
            millisToRun("LARGE_NUMBER_OF_TIMERS_OPERATION");
            assertEquals(before, timers());
        } finally {
            // Clearing and reloading again in finally restores recording even when an assertion
            // fails; the check after the block confirms it came back enabled.
            System.clearProperty(Metrics.ENABLED_PROPERTY);
            send(request("POST", "/rest/noisyneighbour/1.0/reloadProfiling", null, false));
        }
        assertTrue(Metrics.getConfiguration().isEnabled());
    }
}
