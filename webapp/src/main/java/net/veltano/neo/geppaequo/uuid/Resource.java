/*
 * Serves UUIDs as plain text. The root path and /random both return a random UUID, while
 * /timebased draws from a single time-based generator held by the class.
 */
package net.veltano.neo.geppaequo.uuid;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/")
public class Resource {
	
    /**
     * Created once at class load and shared by every request to the time-based endpoint.
     */
    private final static TimeBasedGenerator uuid_gen = Generators.timeBasedGenerator();
    
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/")
    public String generateDefault() {
            // Delegates to the random endpoint, so the root path and /random give the same kind of
            // result.
            return generateRandom();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/random")
    public String generateRandom() {
            return UUID.randomUUID().toString();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/timebased")
    public String generateTimeBased() {
            return uuid_gen.generate().toString();
    }
}
