/*
 * Exposes an anonymous-access JSON REST endpoint. A POST to /reloadProfiling writes a debug log
 * line and tells the profiling library's metrics configuration to reload its configs. It then
 * answers 204 No Content with no body.
 */
package com.atlassian.diagnostics.noisyneighbour.web;

import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.util.profiling.Metrics;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/reloadProfiling")
@Controller
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AnonymousSiteAccess
public class NoisyNeighbourReloadProfilingResource {

    private final Logger logger = LoggerFactory.getLogger(NoisyNeighbourReloadProfilingResource.class);

    @Autowired
    public NoisyNeighbourReloadProfilingResource() {
    }

    @POST
    @AnonymousSiteAccess
    public Response reloadProfilingConfig() {
        logger.debug("Reloading profiling config");
        // The reload runs synchronously inside the request, so any exception thrown by
        // reloadConfigs propagates and the 204 is never built.
        Metrics.getConfiguration().reloadConfigs();

        return Response.noContent().build();
    }
}
