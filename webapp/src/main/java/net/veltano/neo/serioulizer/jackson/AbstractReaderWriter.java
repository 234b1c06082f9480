/*
 * Supplies the stream and reader/writer halves of ReaderWriter by delegating to a Jackson
 * ObjectMapper built per instance, leaving path-based read and write to subclasses. Reads decode
 * into the type captured by the TypeReference, so generic types such as lists keep their element
 * type despite erasure.
 */
package net.veltano.neo.serioulizer.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import net.veltano.neo.serioulizer.ReaderWriter;

public abstract class AbstractReaderWriter<T> implements ReaderWriter<T> {

    protected final ObjectMapper          objectMapper;
    protected final TypeReference<T>      valueTypeRef;

    public AbstractReaderWriter(TypeReference<T> valueTypeRef) {
        this.objectMapper = createMapper() ;
        this.valueTypeRef = valueTypeRef ;
    }
    
    @Override
    public void write(OutputStream out, T value) throws IOException {
        objectMapper.writeValue(out, value);
    }

    @Override
    public void write(Writer w, T value) throws IOException {
        objectMapper.writeValue(w, value);
    }

    @Override
    public T read(InputStream in) throws IOException {
        return objectMapper.readValue(in, valueTypeRef);
    }

    @Override
    public T read(Reader r) throws IOException {
        return objectMapper.readValue(r, valueTypeRef);
    }

    /**
     * Output is indented, unknown JSON properties are ignored on read, and java.time values are
     * handled by JavaTimeModule and written as ISO strings instead of numeric timestamps.
     */
    public static ObjectMapper createMapper() {
        ObjectMapper ret = new ObjectMapper();
        ret.enable(SerializationFeature.INDENT_OUTPUT);
        ret.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ret.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Objects with no serializable properties are written as {} instead of raising an error.
        ret.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        ret.setSerializationInclusion(JsonInclude.Include.NON_NULL); // ecarte les attributs dont la valeur est null
        ret.registerModule(new JavaTimeModule());

        return ret;
    }

}
