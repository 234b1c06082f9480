/*
 * Configures the Jersey application under the api/serioulizer path, registering request logging,
 * Jackson JSON handling, multipart support and the Resource class.
 */
package net.veltano.neo.serioulizer.jaxrs.service;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("api/serioulizer")
public class Application extends ResourceConfig
{
	public Application() 
	{
		register(LoggingFeature.class);
		register(JacksonJsonProvider.class);
		// Needed for multipart request bodies to be parsed.
		register(MultiPartFeature.class);
		register(Resource.class);
	}
}
