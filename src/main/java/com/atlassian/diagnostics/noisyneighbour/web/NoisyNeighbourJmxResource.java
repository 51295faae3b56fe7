/*
 * Exposes platform MBeans over REST to system administrators. One endpoint lists the canonical
 * name of every registered MBean. A search endpoint returns all attributes of the single MBean
 * that matches a name pattern. The search validates the name, then queries the platform MBean
 * server repeatedly until exactly one candidate exists and its Count attribute reaches the
 * requested minimum, polling every 500 ms within a 2500 ms budget. If several candidates match,
 * the search ends at once with status 300 listing them; if time runs out, it ends with 404.
 */
package com.atlassian.diagnostics.noisyneighbour.web;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.permission.PermissionEnforcer;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/jmx")
@Controller
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class NoisyNeighbourJmxResource {

    /**
     * These two values bound the polling: retries continue while less than 2000 ms (2500 minus
     * 500) has elapsed, and each retry is preceded by a 500 ms sleep.
     */
    private static final Duration RETRY_TIMEOUT = Duration.ofMillis(2500);
    private static final Duration BETWEEN_RETRIES = Duration.ofMillis(500);
    private static final int MULTIPLE_CHOICES_STATUS = 300;
    /**
     * Canonical names containing this fragment are dropped from the candidates and are rejected as
     * input, because such MBeans have no Count attribute to check.
     */
    private static final String LONG_RUNNING_TIMER_SPECIFIC_TAG = "subCategory=current";

    private final Logger logger = LoggerFactory.getLogger(NoisyNeighbourJmxResource.class);
    private final PermissionEnforcer permissionEnforcer;

    @Autowired
    public NoisyNeighbourJmxResource(@ComponentImport final PermissionEnforcer permissionEnforcer) {
        this.permissionEnforcer = permissionEnforcer;
    }

    @GET
    public List<String> getAllMBeanCanonicalObjectNames() {
        permissionEnforcer.enforceSystemAdmin();
        logger.debug("Getting all MBean canonical ObjectNames");
        // A null name and a null query match every registered MBean.
        return ManagementFactory.getPlatformMBeanServer().queryNames(null, null)
                .stream()
                .map(ObjectName::getCanonicalName)
                .collect(Collectors.toList());
    }

    @GET
    @Path("/{name}")
    @Deprecated
    public Map<String, String> getOperation(@PathParam("name") final String name) throws Exception {
        // Behaves the same as a search with minCount 1, but takes the name from the path instead
        // of from a query parameter.
        return getOperationWithSearch(name, 1);
    }

    @GET
    @Path("/search")
    public Map<String, String> getOperationWithSearch(@QueryParam("name") final String name, @DefaultValue("1") @QueryParam("minCount") final int minCount) throws Exception {
        permissionEnforcer.enforceSystemAdmin();
        validateMethodParameters(name);

        final Instant startTime = Instant.now();
        // The server and the candidate list are read again on every pass, so MBeans registered or
        // updated after the request started are picked up.
        do {
            final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            final List<ObjectName> candidateMBeanObjectNames = getCandidateMBeanObjectNames(name, mBeanServer);

            if (!candidateMBeanObjectNames.isEmpty()) {
                if (candidateMBeanObjectNames.size() > 1) {
                    // Thrown on the first pass that finds several matches, without waiting for
                    // retries. The body lists their canonical names so the caller can narrow the
                    // name.
                    throw new WebApplicationException(Response.status(MULTIPLE_CHOICES_STATUS)
                            .entity(candidateMBeanObjectNames.stream()
                                    .map(ObjectName::getCanonicalName)
                                    .collect(Collectors.toList())).build());
                }

                final ObjectName mBeanObjectName = candidateMBeanObjectNames.get(0);
                try {
                    int count = Integer.parseInt(
                            mBeanServer.getAttribute(mBeanObjectName, "Count").toString());
                    if (count < minCount) {
                        // Inside a do-while loop, continue jumps to the shouldRetry check. So a
                        // Count below minCount, for example 3 with minCount 5, sleeps and polls
                        // again rather than failing.
                        continue;
                    }
                } catch (Exception e) {
                    // Any failure to read or parse Count ends the search with this exception. That
                    // includes a missing attribute, a value that is not a number and a value
                    // outside the int range.
                    throw new Exception("Was unable to verify the 'Count' attribute met the minimum, " +
                            "it probably doesn't exist on the MBean checked: " + mBeanObjectName.getCanonicalName());
                }

                return getAttributes(name, mBeanServer, mBeanObjectName);
            }
        } while (shouldRetry(startTime));

        throw new NotFoundException("No MBean found that also met the minimum Count, searched with name: " + name);
    }

    private Map<String, String> getAttributes(final String name, final MBeanServer mBeanServer, final ObjectName mBeanObjectName) throws Exception {
        final Map<String, String> result = new HashMap<>();
        try {
            // Attributes are read one at a time. A failure on any single attribute discards the
            // partly filled map and raises one exception that names the MBean.
            for (final MBeanAttributeInfo attributeInfo : mBeanServer.getMBeanInfo(mBeanObjectName).getAttributes()) {
                final Object value = mBeanServer.getAttribute(mBeanObjectName, attributeInfo.getName());
                // Objects.toString turns a null attribute value into the string "null".
                result.put(attributeInfo.getName(), Objects.toString(value));
            }
            return result;
        } catch (Exception e) {
            throw new Exception("Failed to get ATTRIBUTES for: " + name + " was looking at the MBean: " + mBeanObjectName.getCanonicalName());
        }
    }

    private List<ObjectName> getCandidateMBeanObjectNames(final String name, final MBeanServer mBeanServer) {
        // The name is split on commas, and every fragment must be a substring of the canonical
        // name. For example, type=Foo,name=bar matches only names that contain both fragments, in
        // any order.
        return mBeanServer.queryNames(null, null).stream()
                .filter(objectName -> Arrays.stream(name.split(",")).allMatch(keyProperty -> objectName.getCanonicalName().contains(keyProperty)))
                .filter(objectName -> !objectName.getCanonicalName().contains(LONG_RUNNING_TIMER_SPECIFIC_TAG))
                .collect(Collectors.toList());
    }

    private void validateMethodParameters(final String name) {
        // A null name would fail in split and an empty name would match every MBean, so both are
        // refused with 400.
        if (Objects.isNull(name) || name.isEmpty()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(
                    "The parameter 'name' is required to match against MBean object names").build());
        }

        if (name.contains(LONG_RUNNING_TIMER_SPECIFIC_TAG)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(
                    "Long running timer specific MBeans aren't supported because they do not have a 'Count'" +
                            "attribute").build());
        }
    }

    private boolean shouldRetry(Instant startTime) throws InterruptedException {
        Duration timeTaken = Duration.between(startTime, Instant.now());
        Duration timeBudgetLeft = RETRY_TIMEOUT.minus(BETWEEN_RETRIES);
        // Ignoring query time, attempts run at about 0, 500, 1000, 1500 and 2000 ms. The check
        // after the fifth attempt finds at least 2000 ms elapsed and stops. Subtracting
        // BETWEEN_RETRIES means a final sleep cannot push the next attempt past the 2500 ms
        // timeout.
        if (timeTaken.compareTo(timeBudgetLeft) < 0) {
            TimeUnit.MILLISECONDS.sleep(BETWEEN_RETRIES.toMillis());
            return true;
        }
        return false;
    }
}
