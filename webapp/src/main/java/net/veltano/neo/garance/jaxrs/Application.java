/*
 * Jersey configuration that serves the garance REST resource under api/garance, with request
 * logging, Jackson JSON support and a shared exception mapper that replaces the default one.
 */
package net.veltano.neo.garance.jaxrs;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ApplicationPath;

import net.veltano.neo.geppaequo.jaxrs.GenericExceptionMapperWithErrorEntity;

import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("api/garance")
public class Application extends ResourceConfig {

    public Application()
    {
        // logging
        register(LoggingFeature.class);

        // Json support
        register(JacksonJsonProvider.class);

        // component to register
        register(Resource.class);

        // override default exception mapper
        register(GenericExceptionMapperWithErrorEntity.class);
    }

}
