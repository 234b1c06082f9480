/*
 * Maps each NodeCleanerException that escapes a JAX-RS resource to an HTTP response; @Provider
 * lets the runtime discover and register the mapper.
 */
package net.veltano.neo.dagr.jaxrs;

import static net.veltano.neo.dagr.jaxrs.ResourceDags.Error.error;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeCleanerException;

@Provider
public class NodeCleanerExceptionMapper implements ExceptionMapper<NodeCleanerException> {
    
    @Override
    public Response toResponse(NodeCleanerException ex) {
        // Always answers 500 with a JSON body that the error helper builds from the exception's
        // message.
        return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(error(ex.getMessage()))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

}
