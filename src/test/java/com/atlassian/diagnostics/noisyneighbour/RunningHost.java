/*
 * Starts one host through HostMain on first use and shares it with every test that calls it. It
 * then builds requests to the host's base URL and sends them through one shared HttpClient. The
 * admin helpers send the administrator's credentials. start and stop post or delete a one-element
 * JSON array of keys on the admin path, while block posts the bare key to its /block path and
 * answers once the operation has ended. await polls a condition until it holds or a deadline
 * passes.
 */
package com.atlassian.diagnostics.noisyneighbour;

import host.HostMain;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The host stand-in, started once for all the tests of this JVM on a free port, and HTTP calls to it.
 */
public final class RunningHost {
    public static final String ADMIN = "/rest/noisyneighbour/1.0/admin";
    /** The administrator's HTTP Basic credentials. */
    public static final String CREDENTIALS = "Basic "
            + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static final HttpClient client = HttpClient.newHttpClient();
    private static HostMain host;

    private RunningHost() {
    }

    /**
     * Synchronized so concurrent first calls start a single host; if the start fails, host stays
     * null and the next call tries again.
     */
    public static synchronized HostMain host() {
        if (host == null) {
            System.setProperty("host.port", "0");
            try {
                host = HostMain.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    public static <T> T service(final Class<T> type) {
        return host().getService(type);
    }

    /**
     * A null body sends none. The JSON content type is set either way, and only admin requests
     * carry the Authorization header.
     */
    public static HttpRequest request(final String method, final String path, final String body, final boolean admin) {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host().getBaseUrl() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return (admin ? request.header("Authorization", CREDENTIALS) : request).build();
    }

    public static HttpResponse<String> send(final HttpRequest request) {
        try {
            // Checked failures are wrapped in an unchecked exception, so callers need no throws
            // clause.
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static CompletableFuture<HttpResponse<String>> sendAsync(final HttpRequest request) {
        // Unlike send, failures are not wrapped; they complete the returned future exceptionally.
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /** A call as the administrator. */
    public static HttpResponse<String> admin(final String method, final String path, final String body) {
        return send(request(method, path, body, true));
    }

    /** Runs the operation through the admin API and waits for it to end. */
    public static HttpResponse<String> block(final String operationKey) {
        return admin("POST", ADMIN + "/block", operationKey);
    }

    public static CompletableFuture<HttpResponse<String>> blockAsync(final String operationKey) {
        return sendAsync(request("POST", ADMIN + "/block", operationKey, true));
    }

    public static void start(final String operationKey) {
        admin("POST", ADMIN, "[\"" + operationKey + "\"]");
    }

    public static void stop(final String operationKey) {
        admin("DELETE", ADMIN, "[\"" + operationKey + "\"]");
    }

    public static long millisToRun(final String operationKey) {
        final long start = System.nanoTime();
        // The time covers the HTTP round trip as well as the operation's run, so it is never
        // shorter than the run; any status but 200 fails the test.
        assertTrue(block(operationKey).statusCode() == 200, operationKey + " did not answer 200");
        return Duration.ofNanos(System.nanoTime() - start).toMillis();
    }

    public static void await(final String what, final BooleanSupplier condition) {
        // Polls every 50 ms for up to 20 seconds. The condition is checked before the deadline, so
        // one already true returns at once, and a timeout fails through an assertion.
        final long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "Timed out waiting until " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
