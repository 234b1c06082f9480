/*
 * Serves freshly generated UUIDs as plain text over HTTP GET under /uuid/v1, either random or
 * time-based; the root path gives the random kind.
 */
package net.veltano.neo.geppaequo.jaxrs;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;

import java.util.UUID;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * One shared instance, so every time-based request draws from the same generator.
 */
@Singleton
@Path("/uuid/v1")
public class UUIDResource {

//  time-based UUID generator
    private final TimeBasedGenerator uuid_gen = Generators.timeBasedGenerator();

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/")
    public String generateDefault() {
        return generateRandom();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/random")
    public String generateRandom() {
        // Version 4 UUID built from the JDK's random source.
        return UUID.randomUUID().toString();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/timebased")
    public String generateTimeBased() {
        return uuid_gen.generate().toString();
    }

}
