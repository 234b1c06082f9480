/*
 * Jersey application served under /cdi-api, which registers request and response logging and the
 * Resource class.
 */
package net.veltano.neo.geppaequo.cdi.jaxrs;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("/cdi-api")
public class Application extends ResourceConfig {
    public Application() {
        super();
        
        register(LoggingFilter.class);
        
        // Resource is listed explicitly because this config does no package scanning.
        register(Resource.class);
    }
}
