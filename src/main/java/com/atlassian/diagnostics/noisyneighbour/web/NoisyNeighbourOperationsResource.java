/*
 * Exposes the operation service over REST under /admin for listing, starting and stopping
 * operations. Every endpoint first requires a system administrator through the permission
 * enforcer. Each method logs the request and then delegates to the matching service method. Only
 * the blocking start endpoint turns service exceptions into HTTP statuses; the other endpoints
 * return no content or return the service's result as JSON.
 */
package com.atlassian.diagnostics.noisyneighbour.web;

import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourOperationDescription;
import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.permission.PermissionEnforcer;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Path("/admin")
@Controller
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class NoisyNeighbourOperationsResource {
    private final Logger logger = LoggerFactory.getLogger(NoisyNeighbourOperationsResource.class);

    private final NoisyNeighbourService noisyNeighbourService;
    private final PermissionEnforcer permissionEnforcer;

    @Inject
    public NoisyNeighbourOperationsResource(
            @ComponentImport final PermissionEnforcer permissionEnforcer,
            final NoisyNeighbourService noisyNeighbourService
    ) {
        this.permissionEnforcer = permissionEnforcer;
        this.noisyNeighbourService = noisyNeighbourService;
    }

    @GET
    public List<NoisyNeighbourOperationDescription> getAllOperations() {
        permissionEnforcer.enforceSystemAdmin();
        logger.debug("Getting all operations");
        return noisyNeighbourService.getAllOperations();
    }

    @POST
    public void startOperations(final List<String> operationList) {
        // The JSON body is a list of operation keys, passed to the service unchanged.
        permissionEnforcer.enforceSystemAdmin();
        logger.info("Starting following operations: [{}]", operationList);
        noisyNeighbourService.startOperations(operationList);
    }

    @POST
    @Path("/block")
    public Response startOperationAndBlock(
            final String operationKey
    ) {
        // The raw request body is used as the key, and the request completes only when
        // startOperationAndWait returns.
        permissionEnforcer.enforceSystemAdmin();

        logger.info("Starting operation: [{}]", operationKey);

        try {
            // NoSuchElementException maps to 404 and RejectedExecutionException to 429, each with
            // the exception message as the body; any other exception propagates unchanged.
            noisyNeighbourService.startOperationAndWait(operationKey);
        } catch (NoSuchElementException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        } catch (RejectedExecutionException e) {
            return Response.status(Response.Status.TOO_MANY_REQUESTS).entity(e.getMessage()).build();
        }

        return Response.ok().build();
    }

    @POST
    @Path("/concurrent")
    public void startOperationAsync(
            @QueryParam("operationKey") final String operationKey,
            @QueryParam("numberOfSimultaneousExecutions") @DefaultValue("1") final int numberOfSimultaneousExecutions
    ) {
        // Both values come from query parameters rather than the body. Leaving out
        // numberOfSimultaneousExecutions gives 1, and the value reaches the service without any
        // check here.
        permissionEnforcer.enforceSystemAdmin();
        logger.info("Starting {} {}", operationKey, numberOfSimultaneousExecutions);
        noisyNeighbourService.startOperationManyTimes(operationKey, numberOfSimultaneousExecutions);
    }

    @DELETE
    public void stopOperations(final List<String> operationList) {
        // Takes the same body shape as startOperations: a list of operation keys.
        permissionEnforcer.enforceSystemAdmin();

        logger.info("Stopping following operations: [{}]", operationList);

        noisyNeighbourService.stopOperations(operationList);
    }

    @GET
    @Path("/running")
    public Set<String> getAllRunningOperations() {
        // GET and DELETE share the /running path: GET reads the keys of the running operations,
        // and DELETE below stops them all.
        permissionEnforcer.enforceSystemAdmin();
        logger.debug("Getting all running operations");
        return noisyNeighbourService.getAllRunningOperations();
    }

    @DELETE
    @Path("/running")
    public void stopAllRunningOperations() {
        // Unlike stopOperations, this takes no body and passes no keys, so the service decides
        // what counts as running.
        permissionEnforcer.enforceSystemAdmin();

        logger.debug("Stopping all running operations");

        noisyNeighbourService.stopAllRunningOperations();
    }
}
