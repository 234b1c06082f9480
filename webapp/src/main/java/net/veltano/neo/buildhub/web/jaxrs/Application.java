/*
 * Jersey configuration that connects the two resource classes to Jackson for JSON bodies, to JSP
 * rendering for the Viewable results they return, and to request logging, all registered in the
 * constructor.
 */
package net.veltano.neo.buildhub.web.jaxrs;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.mvc.jsp.JspMvcFeature;

/**
 * Serves Resource and TravisResource under api/buildhub, e.g. api/buildhub/v1/builds and
 * api/buildhub/travis/notifications.
 */
@ApplicationPath("api" + "/" + "buildhub")
public class Application extends ResourceConfig {
    public Application() {
        register(Resource.class);
        register(TravisResource.class);
        register(JacksonJsonProvider.class);
        register(JspMvcFeature.class);
        register(LoggingFeature.class);
    }
}
