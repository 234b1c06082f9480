/*
 * Converts DagSocketMessage objects to and from JSON text for Atmosphere's managed endpoints,
 * using one Jackson mapper that the constructor configures once. Both directions log the failing
 * input and its message, then rethrow the checked IOException wrapped in a RuntimeException.
 * Callers therefore get either a value or an unchecked exception, never null from a failure.
 */
package net.veltano.neo.dagr.websocket;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.atmosphere.config.managed.Decoder;
import org.atmosphere.config.managed.Encoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DagSocketMessageEncoderDecoder implements Encoder<DagSocketMessage, String>, Decoder<String, DagSocketMessage> {

    private final static Logger       logger = LoggerFactory.getLogger(DagSocketMessageEncoderDecoder.class);
    
    private final ObjectMapper mapper = new ObjectMapper();
    
    public DagSocketMessageEncoderDecoder() {
        // Incoming JSON may carry fields DagSocketMessage does not have; they are dropped instead
        // of making decode throw.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Null fields are left out of encoded output rather than written as explicit nulls.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public DagSocketMessage decode(String s) {
        try {
            return mapper.readValue(s, DagSocketMessage.class);
        } catch (IOException e) {
            logger.info("Exception decoding \n\"{}\"\n: {}\n(rethrown wrapped in a RuntimeException)", s, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public String encode(DagSocketMessage dagSocketMessage) {
        try {
            return mapper.writeValueAsString(dagSocketMessage);
        } catch (IOException e) {
            logger.info("Exception encoding \n\"{}\"\n: {}\n(rethrown wrapped in a RuntimeException)", dagSocketMessage, e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
