package net.veltano.neo.geppaequo.cdi.jaxrs;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.veltano.neo.geppaequo.cdi.HelloWorld;

/**
 * Answers with the greeting of the HelloWorld bean that CDI injects.
 */
@Path("/")
public class Resource {

    @Inject
    private HelloWorld helloWorld;

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getGreeting() {
        return helloWorld.getGreeting();
    }
}
