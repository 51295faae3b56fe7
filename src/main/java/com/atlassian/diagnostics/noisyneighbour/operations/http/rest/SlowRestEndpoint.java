/*
 * Exposes an anonymous GET at /slow that holds the request thread for 65 seconds, then returns an
 * empty 200, or a 500 if the wait is cut short.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.http.rest;

import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/slow")
public class SlowRestEndpoint {

    private static final Logger logger = LoggerFactory.getLogger(SlowRestEndpoint.class);

    @GET
    @AnonymousSiteAccess
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getSlowResponse() {
        logger.debug("Executing expensive HTTP request");
        try {
            // 65,000 ms is 65 seconds, so any client timeout shorter than that gives up before
            // this response is sent.
            Thread.sleep(65_000);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Execution failed", ex);
            return Response.serverError().build();
        }
    }

}
