/*
 * Registers the UUID resource class so the JAX-RS runtime serves it under the uuid application
 * path.
 */
package net.veltano.neo.geppaequo.uuid;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("uuid")
public class Application extends ResourceConfig {

	public Application() {
		register(Resource.class);
	}
}
