/*
 * Persists values as indented JSON in a Serioulizer store, keyed by path. Writing turns the value
 * into JSON bytes and hands them to the store as an application/json UTF-8 stream, or deletes the
 * path when the value is null. Reading opens the stored stream and decodes it with the inherited
 * mapper.
 */
package net.veltano.neo.serioulizer.jackson;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.veltano.neo.serioulizer.Serioulizer;

@Singleton
public class SeriousReaderWriter<T> extends AbstractReaderWriter<T> {

    @Inject
    Serioulizer           serioulizer;

    public SeriousReaderWriter(TypeReference<T> valueTypeRef) {
        super(valueTypeRef);
    }

    public SeriousReaderWriter(TypeReference<T> valueTypeRef, Serioulizer serioulizer) {
        super(valueTypeRef);
        this.serioulizer = serioulizer;
    }

    @Override
    public void write(Path path, T value) throws IOException {

        if (path == null) {
            throw new NullPointerException("path");
        }
        
        byte[] content = objectMapper.writeValueAsBytes(value);
                
        if (value == null) {
            serioulizer.delete(path);
        } 
        else {
            serioulizer.write(path, Serioulizer.createStream(content, "application/json;charset=" + StandardCharsets.UTF_8.name()));
        }
    }

    @Override
    public T read(Path path) throws IOException {
        if (path == null) {
            throw new NullPointerException("path");
        }
        // Try-with-resources closes the raw input stream once decoding finishes or fails.
        try ( InputStream is = serioulizer.getStream(path).getInputStream(); ) {
            if (is == null) {
                throw new FileNotFoundException(path.toString());
            }
            return read(is);
        }
    }
    
}
