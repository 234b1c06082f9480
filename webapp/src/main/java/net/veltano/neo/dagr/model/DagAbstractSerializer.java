/*
 * Reads and writes Dag values as JSON through one Jackson ObjectMapper per instance, built by
 * createMapper. The stream, reader and writer overloads all hand straight to that mapper, while
 * reading and writing by Path is left to subclasses. The static createMapper lets other code build
 * a mapper with the same settings.
 */
package net.veltano.neo.dagr.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public abstract class DagAbstractSerializer implements DagWriter, DagReader {

    protected final ObjectMapper objectMapper = createMapper();

    @Override
    public void write(final OutputStream outputStream, final Dag dag) throws IOException {
        objectMapper.writeValue(outputStream, dag);
    }

    @Override
    public void write(final Writer writer, final Dag dag) throws IOException {
        objectMapper.writeValue(writer, dag);
    }

    @Override
    public Dag read(final InputStream inputStream) throws IOException {
        return objectMapper.readValue(inputStream, new TypeReference<Dag>(){});
    }

    @Override
    public Dag read(final Reader reader) throws IOException {
        return objectMapper.readValue(reader, new TypeReference<Dag>(){});
    }

    public static ObjectMapper createMapper() {
        final ObjectMapper ret =new ObjectMapper();

        ret.enable(SerializationFeature.INDENT_OUTPUT);

        // Unknown JSON properties are skipped instead of failing, so input with extra fields still
        // reads into a Dag.
        ret.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Fields whose value is null are left out of the written JSON entirely.
        ret.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        return ret;
    }
}
