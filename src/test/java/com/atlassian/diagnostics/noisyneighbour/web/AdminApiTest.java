/*
 * Drives the running host's noisy-neighbour admin API end to end through RunningHost's static
 * helpers: listing the operation catalogue, starting and stopping operations singly and
 * concurrently, blocking until one has run, and turning away anonymous callers. The tests share
 * the host's set of running operations, so startsListsAndStopsOperations stops everything it
 * started and leaves the running list as "[]".
 */
package com.atlassian.diagnostics.noisyneighbour.web;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static com.atlassian.diagnostics.noisyneighbour.RunningHost.ADMIN;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.admin;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.block;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.host;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.request;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminApiTest {
    /**
     * The HTML admin page, unlike the ADMIN endpoint that answers JSON; anonymous requests to it
     * are redirected, not refused.
     */
    private static final String PAGE = "/plugins/servlet/noisyneighbour/admin";

    @Test
    void listsTheThirtyOperationsWithTheirDescriptions() {
        final HttpResponse<String> response = admin("GET", ADMIN, null);
        assertEquals(200, response.statusCode());
        // Counts occurrences of the quoted key field: splitting gives one more piece than there
        // are matches, so 30 keys give 31 pieces and 31 - 1 = 30.
        assertEquals(30, response.body().split("\"key\"").length - 1);
        assertTrue(response.body().contains(
                "{\"key\":\"NOOP\",\"description\":\"Does nothing but log once a second until stopped\"}"));
    }

    @Test
    void startsListsAndStopsOperations() {
        // POST and DELETE take a JSON array of operation keys and answer 204; the running list
        // then holds exactly the started keys.
        assertEquals(204, admin("POST", ADMIN, "[\"NOOP\"]").statusCode());
        assertEquals("[\"NOOP\"]", admin("GET", ADMIN + "/running", null).body());
        assertEquals(204, admin("DELETE", ADMIN, "[\"NOOP\"]").statusCode());
        assertEquals("[]", admin("GET", ADMIN + "/running", null).body());

        // The concurrent endpoint takes its key and count as query parameters with no body; the
        // page check matches NOOP's row including its newlines and indentation, with the status
        // cell reading running.
        assertEquals(204, admin("POST", ADMIN + "/concurrent?operationKey=NOOP&numberOfSimultaneousExecutions=3", null)
                .statusCode());
        final String page = admin("GET", PAGE, null).body();
        assertTrue(page.contains("<td>NOOP</td>\n        <td>Does nothing but log once a second until stopped</td>\n"
                + "        <td>running</td>"), page);
        // DELETE on /running names no keys and stops all three concurrent NOOP executions at once.
        assertEquals(204, admin("DELETE", ADMIN + "/running", null).statusCode());
        assertEquals("[]", admin("GET", ADMIN + "/running", null).body());
    }

    @Test
    void blockAnswersOnceTheOperationHasRunAndNotFoundForAnUnknownKey() throws Exception {
        final Path template = Path.of("template");
        // The operation writes its output to a file named template in the working directory;
        // deleting it first makes the read below prove this run wrote it.
        Files.deleteIfExists(template);
        assertEquals(200, block("TEMPLATE_RENDERER").statusCode());
        assertEquals("<p>Rendered by the template renderer.</p>\n", Files.readString(template));

        assertEquals(404, block("NO_SUCH_OPERATION").statusCode());
    }

    @Test
    void anonymousCallersAreRefusedAndSentToLogIn() {
        // The JSON API answers anonymous callers 401, while the HTML page below redirects them
        // instead.
        assertEquals(401, send(request("GET", ADMIN, null, false)).statusCode());
        assertEquals(401, send(request("DELETE", ADMIN + "/running", null, false)).statusCode());

        // The page's full URL, query included, is percent-encoded into os_destination, so ?x=1
        // appears as %3Fx%3D1.
        final HttpResponse<String> page = send(request("GET", PAGE + "?x=1", null, false));
        assertEquals(302, page.statusCode());
        final String login = page.headers().firstValue("Location").orElseThrow();
        assertTrue(login.matches(
                "http://localhost:\\d+/login\\?os_destination=http%3A%2F%2F.*%2Fplugins%2Fservlet%2Fnoisyneighbour%2Fadmin%3Fx%3D1"));

        // Keeps only the path from /login on, so the request goes to the test host whatever host
        // and port the Location named.
        final String loginPath = login.substring(login.indexOf("/login"));
        final HttpResponse<String> challenge = send(request("GET", loginPath, null, false));
        assertEquals(401, challenge.statusCode());
        assertEquals("Basic realm=\"host\"", challenge.headers().firstValue("WWW-Authenticate").orElseThrow());
        // With admin credentials the same login path redirects back to the original page, query
        // string intact.
        final HttpResponse<String> loggedIn = admin("GET", loginPath, null);
        assertEquals(302, loggedIn.statusCode());
        assertEquals(host().getBaseUrl() + PAGE + "?x=1", loggedIn.headers().firstValue("Location").orElseThrow());
    }
}
