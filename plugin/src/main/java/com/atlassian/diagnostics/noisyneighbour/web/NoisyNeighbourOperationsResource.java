/*
 * Serves the service over REST under admin. GET lists the operations. POST starts the keys in a
 * JSON body, or one key many times through query parameters. GET and DELETE on running list or
 * stop what runs, and DELETE with a body stops the given keys. Every handler wraps its work in
 * asAdmin, so the permission check happens before the service is touched.
 */
package com.atlassian.diagnostics.noisyneighbour.web;

import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourService;
import com.atlassian.sal.api.user.UserManager;

import java.util.List;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The admin REST API: every call answers 401 unless the caller is a system administrator.
 */
@Path("admin")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class NoisyNeighbourOperationsResource {
    private final NoisyNeighbourService noisyNeighbourService;
    private final UserManager userManager;

    public NoisyNeighbourOperationsResource(NoisyNeighbourService noisyNeighbourService, UserManager userManager) {
        this.noisyNeighbourService = noisyNeighbourService;
        this.userManager = userManager;
    }

    @GET
    public Response getAllOperations() {
        return asAdmin(() -> Response.ok(noisyNeighbourService.getAllOperations()).build());
    }

    @POST
    public Response startOperations(List<String> operationKeys) {
        return asAdmin(() -> {
            noisyNeighbourService.startOperations(operationKeys);
            return Response.noContent().build();
        });
    }

    @POST
    @Path("concurrent")
    public Response startOperationManyTimes(@QueryParam("operationKey") String operationKey,
                                            @QueryParam("numberOfSimultaneousExecutions") int numberOfSimultaneousExecutions) {
        return asAdmin(() -> {
            noisyNeighbourService.startOperationManyTimes(operationKey, numberOfSimultaneousExecutions);
            return Response.noContent().build();
        });
    }

    @GET
    @Path("running")
    public Response getAllRunningOperations() {
        return asAdmin(() -> Response.ok(noisyNeighbourService.getAllRunningOperations()).build());
    }

    @DELETE
    public Response stopOperations(List<String> operationKeys) {
        return asAdmin(() -> {
            noisyNeighbourService.stopOperations(operationKeys);
            return Response.noContent().build();
        });
    }

    @DELETE
    @Path("running")
    public Response stopAllRunningOperations() {
        return asAdmin(() -> {
            noisyNeighbourService.stopAllRunningOperations();
            return Response.noContent().build();
        });
    }

    private Response asAdmin(Supplier<Response> call) {
        String username = userManager.getRemoteUsername();
        // An anonymous request has a null username and a signed-in user who is not a system
        // administrator fails the check; both get 401.
        if (username == null || !userManager.isSystemAdmin(username)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The supplied work runs only here, so a refused caller causes no service call.
        return call.get();
    }
}
