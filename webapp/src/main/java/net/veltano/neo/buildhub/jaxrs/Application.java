/*
 * Registers the REST resource, Jackson JSON mapping and request logging with Jersey, all served
 * below the api/buildhub-persist base path.
 */
package net.veltano.neo.buildhub.jaxrs;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("api" + "/" + "buildhub-persist")
public class Application extends ResourceConfig {
	public Application() {
        register(Resource.class);
        register(JacksonJsonProvider.class);
        register(LoggingFeature.class);
 	}
}
