/*
 * Hands JAX-RS one Jackson ObjectMapper from AbstractReaderWriter.createMapper, serving both as
 * JSON body provider and as the ContextResolver queried for a mapper.
 */
package net.veltano.neo.serioulizer.jaxrs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import net.veltano.neo.serioulizer.jackson.AbstractReaderWriter;

/**
 * A ContextResolver that wires our preferred ObjectMapper to the JAX-RS framework.
 */
@Provider
public class ObjectMapperProvider extends JacksonJsonProvider implements ContextResolver<ObjectMapper>  {
    final ObjectMapper defaultObjectMapper = AbstractReaderWriter.createMapper();
    
    @Override
    public ObjectMapper getContext(Class<?> type) {
        // The requested type is ignored, so every class shares this one mapper.
        return defaultObjectMapper;
    }   
}
