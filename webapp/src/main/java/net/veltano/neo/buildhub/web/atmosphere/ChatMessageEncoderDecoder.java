/*
 * Converts ChatMessage to and from JSON text for Atmosphere, with one Jackson mapper shared by
 * both directions. In both directions Jackson's checked IOException is rethrown wrapped in an
 * unchecked RuntimeException.
 */
package net.veltano.neo.buildhub.web.atmosphere;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.atmosphere.config.managed.Decoder;
import org.atmosphere.config.managed.Encoder;

/**
 * {@link org.atmosphere.config.managed.Encoder} and {@link org.atmosphere.config.managed.Decoder} 
 * for {@link ChatMessage}.
 */
public class ChatMessageEncoderDecoder implements Decoder<String, ChatMessage>, Encoder<ChatMessage, String> {

    private final ObjectMapper mapper = new ObjectMapper();
    
    public ChatMessageEncoderDecoder() {
        // With NON_NULL, a message with no author encodes as {"message":"hi"} instead of carrying
        // "author":null. Decoding is not affected.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
    
    @Override
    public ChatMessage decode(String s) {
        try {
            return mapper.readValue(s, ChatMessage.class);
        } catch (IOException e) {
            // decode declares no checked exception, so malformed JSON leaves here as a
            // RuntimeException wrapping Jackson's error.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String encode(ChatMessage m) {
        try {
            return mapper.writeValueAsString(m);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
