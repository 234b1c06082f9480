package net.veltano.neo.geppaequo.jaxrs;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.mvc.jsp.JspMvcFeature;

/**
 * The geppaequo resources (documents, images, uuid), served under api.
 */
@ApplicationPath("api")
public class Application extends ResourceConfig {

    public Application() {
        // logging, multipart upload and mvc features
        register(LoggingFeature.class);
        register(MultiPartFeature.class);
        register(JspMvcFeature.class);

        // Json support
        register(JacksonJsonProvider.class);

        // override default exception mapper
        register(GenericExceptionMapperWithErrorEntity.class);

        // jax:rs resources
        register(StnemucodResource.class);
        register(ImagesResource.class);
        register(UUIDResource.class);
    }
}
