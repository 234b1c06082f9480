package net.veltano.neo.dagr.jaxrs;

import static net.veltano.neo.dagr.jaxrs.ResourceDags.Error.error;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import net.thisptr.jackson.jq.exception.JsonQueryException;

@Provider
public class JsonQueryExceptionMapper implements ExceptionMapper<JsonQueryException> {

    /**
     * A jq expression that does not compile or apply is the client's fault: 400 with a JSON error
     * body built from its message.
     */
    @Override
    public Response toResponse(JsonQueryException ex) {
        return Response.status(Status.BAD_REQUEST)
                .entity(error(ex.getMessage()))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

}
