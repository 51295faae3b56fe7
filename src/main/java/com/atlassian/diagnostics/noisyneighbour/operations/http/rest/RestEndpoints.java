/*
 * Serves a JSON REST resource at /rest-endpoints, open to anonymous access. It has one handler per
 * HTTP verb, and each does no work except sleep for a fixed time and then answer 200 with an empty
 * body. The delay grows with the verb: 100 ms for GET, 200 for POST, 300 for PUT and 400 for
 * DELETE, so each verb gives a distinct, predictable latency.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.http.rest;

import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Controller
@Path("/rest-endpoints")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON})
@AnonymousSiteAccess
public class RestEndpoints {

    private static final Logger logger = LoggerFactory.getLogger(RestEndpoints.class);

    @GET
    public Response getGetResponse() {
        logger.debug("Executing 100ms HTTP GET request");
        try {
            // The sleep is the whole cost of the request. If it is interrupted, the
            // InterruptedException lands in the catch below and the caller gets a 500 instead of a
            // 200.
            Thread.sleep(100);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Execution failed", ex);
            return Response.serverError().build();
        }
    }

    @POST
    public Response getPostResponse() {
        logger.debug("Executing 200ms HTTP POST request");
        try {
            // This is twice the GET delay; otherwise the handler matches GET step for step,
            // including the 500 on an interrupted sleep.
            Thread.sleep(200);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Execution failed", ex);
            return Response.serverError().build();
        }
    }

    @PUT
    public Response getPutResponse() {
        logger.debug("Executing 300ms HTTP PUT request");
        try {
            Thread.sleep(300);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Execution failed", ex);
            return Response.serverError().build();
        }
    }

    // Same pattern, but with a 400 ms delay.
    @DELETE
    public Response getDeleteResponse() {
        logger.debug("Executing 400ms HTTP DELETE request");
        try {
            Thread.sleep(400);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Execution failed", ex);
            return Response.serverError().build();
        }
    }

}
