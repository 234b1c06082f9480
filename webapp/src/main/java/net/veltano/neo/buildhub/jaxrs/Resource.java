/*
 * Exposes build archiving and build history over HTTP under v1, handing each request to the
 * injected build service. The two POST endpoints answer 204 No Content on success and turn an
 * IOException from the service into a 500 response. The GET endpoint returns the stored builds as
 * JSON.
 */
package net.veltano.neo.buildhub.jaxrs;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.veltano.neo.buildhub.neo.document.BuildSerializer;
import net.veltano.neo.buildhub.persist.model.Build;
import net.veltano.neo.buildhub.service.BuildService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Path("v1")
public class Resource {

    @Inject
    BuildService buildService;

    private static final Logger log = LoggerFactory.getLogger(Resource.class);
    

    @POST
    @Path("archive")
    @Produces(MediaType.APPLICATION_JSON)
    public Response archiveAll() throws IOException {
        try {
        	
            buildService.archiveAll();
            
            return Response.noContent().build();
            
        } catch (IOException e) {
            throw new WebApplicationException("error archiving", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    
    @POST
    @Path("store/{buildId: [\\-a-zA-Z_0-9]+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response archive(@PathParam("buildId") String buildIdAsAString) throws IOException {
        try {
        	
            // The id text is turned into a UUID before the service call, inside the try so an
            // IOException from either step becomes a 500.
            UUID buildId = BuildSerializer.uuidFromString(buildIdAsAString);
            
            buildService.archive(buildId);
            
            return Response.noContent().build();
            
        } catch (IOException e) {
            throw new WebApplicationException("error archiving", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    
    @GET
    @Path("history")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Build> all() throws IOException {
    	// Unlike the POST endpoints, an IOException here is not wrapped into a
    	// WebApplicationException.
    	return buildService.all();
    }
}
