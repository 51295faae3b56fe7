/*
 * Calls the plug-in's test endpoints without credentials and checks how long they take to answer.
 */
package com.atlassian.diagnostics.noisyneighbour.operations;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import static com.atlassian.diagnostics.noisyneighbour.RunningHost.request;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.send;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.sendAsync;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpEndpointsTest {

    @ParameterizedTest
    @CsvSource({"GET, 100", "POST, 200", "PUT, 300", "DELETE, 400"})
    void restEndpointsAnswerAfterTheirDelay(final String method, final long delayMillis) {
        final long start = System.nanoTime();
        assertEquals(200, send(request(method, "/rest/noisyneighbour/1.0/rest-endpoints", null, false)).statusCode());
        final long took = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // Each method waits its own delay; for example, PUT at 300 ms must answer within 300 to
        // 1299 ms.
        assertTrue(took >= delayMillis && took < delayMillis + 1000, method + " took " + took + " ms");
    }

    @ParameterizedTest
    @ValueSource(strings = {"/rest/noisyneighbour/1.0/slow", "/plugins/servlet/noisyneighbour/slow"})
    void slowEndpointsHoldTheRequest(final String path) {
        final CompletableFuture<HttpResponse<String>> response = sendAsync(request("GET", path, null, false));
        // No answer within three seconds shows that the endpoint holds the request.
        assertThrows(TimeoutException.class, () -> response.get(3, TimeUnit.SECONDS));
        // Cancels the pending future so the test does not wait for the answer.
        response.cancel(true);
    }
}
