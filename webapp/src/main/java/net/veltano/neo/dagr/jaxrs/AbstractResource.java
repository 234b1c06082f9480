/*
 * Gives each resource subclass its own Jackson ObjectMapper, which the constructor sets up to read
 * and write javax.json (JSR 353) values.
 */
package net.veltano.neo.dagr.jaxrs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr353.JSR353Module;

public class AbstractResource {

    protected final ObjectMapper mapper = new ObjectMapper();

    public AbstractResource() {
        mapper.registerModule(new JSR353Module());
    }
}
