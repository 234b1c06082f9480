/*
 * Jersey's Jackson JSON provider asks this resolver for its ObjectMapper. The resolver builds one
 * mapper in its constructor and returns that same instance for every type, so all JSON responses
 * and request bodies share these settings.
 */
package net.veltano.neo.parole.jaxrs.helpers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * The ObjectMapper of the JSON provider: Joda dates as ISO-8601 text, as ParolesSerializer writes them.
 */
@Provider
public class JodaObjectMapperContextResolver implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper = new ObjectMapper();

    public JodaObjectMapperContextResolver() {
        // Fields absent from Parole are ignored on read, and null fields are left out of the
        // output.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The JodaModule is needed for DateTime at all. With timestamps off, dates are written as
        // ISO text, without the indentation the file serializer adds.
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        objectMapper.registerModule(new JodaModule());
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return objectMapper;
    }
}
