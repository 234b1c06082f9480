/*
 * Configures a Jersey JAX-RS application served under the "images" path, registering only the
 * Resource class.
 */
package net.veltano.neo.geppaequo.images;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("images")
public class Application extends ResourceConfig
{
    public Application()
    {
        register(Resource.class);
    }
}
