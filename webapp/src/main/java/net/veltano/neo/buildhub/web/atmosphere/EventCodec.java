/*
 * Maps build Event objects to and from JSON text with Jackson for the event socket. Null fields
 * are left out of the encoded output, and Jackson's IOException is rethrown as an unchecked
 * exception.
 */
package net.veltano.neo.buildhub.web.atmosphere;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import net.veltano.neo.buildhub.core.model.Event;

import org.atmosphere.config.managed.Decoder;
import org.atmosphere.config.managed.Encoder;

/**
 * {@link org.atmosphere.config.managed.Encoder} and {@link org.atmosphere.config.managed.Decoder} 
 * for {@link Event}.
 */
public class EventCodec implements Decoder<String, Event>, Encoder<Event, String> {

    private final ObjectMapper mapper = new ObjectMapper();
    
    public EventCodec() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
    
    @Override
    public Event decode(String s) {
        try {
            // Unlike BuildHubCodec there is no null check, so a null message is handed straight to
            // Jackson.
            return mapper.readValue(s, Event.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String encode(Event m) {
        try {
            return mapper.writeValueAsString(m);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
