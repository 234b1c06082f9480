/*
 * Handles Travis CI notifications: a form-encoded POST to /travis/notifications has its "payload"
 * field written to standard output and gets an empty 204 reply.
 */
package net.veltano.neo.buildhub.web.jaxrs;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.veltano.neo.buildhub.BuildHub;
import net.veltano.neo.buildhub.LAffreuxSingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Travis CI Notification Handler
 */
@Path("/travis")
public class TravisResource {

    private final static Logger log = LoggerFactory.getLogger(TravisResource.class);

    /**
     * Fetched from the shared singleton each time a resource object is built, before the
     * constructor body runs.
     */
    private final BuildHub hub = LAffreuxSingleton.getInstance();
    
    /**
     * Java requires this throws clause for any checked IOException raised by the hub field's
     * initializer.
     */
    public TravisResource() throws IOException {
    }
    
    
    /**
     * @param payload
     * @return Status code 204
     * @throws IOException
     */
    @POST @Path("notifications")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response receiveNotification(@FormParam("payload") String payload) throws IOException {
        
        // A request without a payload field prints "null" here and still succeeds.
        System.out.println(payload);
        
        // Always 204 No Content, whatever the payload holds.
        return Response.noContent().build();
    }
}
