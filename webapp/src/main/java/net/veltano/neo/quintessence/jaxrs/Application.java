/*
 * Configures the Jersey application under api/quintessence, registering request logging, Jackson
 * JSON support and the Resource endpoints as classes for Jersey to instantiate.
 */
package net.veltano.neo.quintessence.jaxrs;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("api/quintessence")
public class Application extends ResourceConfig
{
	public Application() 
	{
		register(LoggingFeature.class);
		register(JacksonJsonProvider.class);
		register(Resource.class);
	}
}
