/*
 * Converts the plain string messages of the live-show socket to and from JSON string literals with
 * Jackson. decode unwraps a quoted JSON string and encode quotes and escapes one. Both pass null
 * through, and Jackson's IOException is rethrown unchecked.
 */
package net.veltano.neo.buildhub.web.atmosphere;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.atmosphere.config.managed.Decoder;
import org.atmosphere.config.managed.Encoder;

/**
 * {@link org.atmosphere.config.managed.Encoder} and {@link org.atmosphere.config.managed.Decoder} 
 * for the string messages of {@link BuildHubSocket}.
 */
public class BuildHubCodec implements Decoder<String, String>, Encoder<String, String> {

    private final ObjectMapper mapper = new ObjectMapper();
    
    public BuildHubCodec() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
    
    @Override
    public String decode(String s) {
        if (s == null) return null;
        
        try {
            // The input must be a JSON string literal: the text "\"ok\"" decodes to ok, while a
            // bare ok is not valid JSON and ends in the RuntimeException below.
            return mapper.readValue(s, String.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String encode(String m) {
        if (m == null) return null;
        
        try {
            return mapper.writeValueAsString(m);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
