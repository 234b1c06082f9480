/*
 * Configures the JAX-RS application served under api/dagr by registering, in a single constructor,
 * Jersey's logging and JSP MVC features, Jackson JSON support with a custom object mapper
 * provider, two exception mappers, and the dag, GitHub and Travis resources.
 */
package net.veltano.neo.dagr.jaxrs;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ApplicationPath;

import net.veltano.neo.dagr.jaxrs.github.ResourceGithub;
import net.veltano.neo.dagr.jaxrs.travis.ResourceTravis;
import net.veltano.neo.serioulizer.jaxrs.ObjectMapperProvider;

import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.mvc.jsp.JspMvcFeature;

/**
 * Every registered resource path is resolved below api/dagr, relative to the web application's
 * context root.
 */
@ApplicationPath("api/dagr")
public class Application extends ResourceConfig {
    public Application() {
        
        // logging and mvc features
        register(LoggingFeature.class);
        register(JspMvcFeature.class);
        
        // custom converters for Jackson
        register(JacksonJsonProvider.class); 
        register(ObjectMapperProvider.class);
        
        // exception handling
        register(NodeCleanerExceptionMapper.class);
        register(JsonQueryExceptionMapper.class);
        
        // JAX-RS resources
        register(ResourceDags.class);
        register(ResourceGithub.class);
        register(ResourceTravis.class);
    }
}
