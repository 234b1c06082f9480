/*
 * Configures the Jersey application mounted at the paroles path. The constructor registers the two
 * helper providers, a logging filter, JSP view support and Jackson JSON handling, then the
 * Resource class that serves requests.
 */
package net.veltano.neo.parole.jaxrs;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ApplicationPath;

import net.veltano.neo.parole.jaxrs.helpers.DateTimeParamConverterProvider;
import net.veltano.neo.parole.jaxrs.helpers.JodaObjectMapperContextResolver;

import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.mvc.jsp.JspMvcFeature;

/**
 * Application class registering jersey specific artifacts.
 */
@ApplicationPath("paroles")
public class Application extends ResourceConfig
{

    public Application()
    {
        super();

        //providers, filters and features
        register(JodaObjectMapperContextResolver.class);
        register(DateTimeParamConverterProvider.class);
        // LoggingFilter logs the requests and responses that pass through the application.
        register(LoggingFilter.class);
        // JspMvcFeature lets resource methods return a Viewable that Jersey renders through a JSP
        // template.
        register(JspMvcFeature.class);
        register(JacksonJsonProvider.class);

        //register resources
        register(Resource.class);

    }
}
