package net.veltano.neo.serioulizer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Turns stored content back into a value of type T, from a path, a byte stream or a character
 * reader.
 */
public interface Reader<T> {

    /**
     * Deserialize the content of the file and return
     * the deserialized object
     * 
     * @return the deserialized object or null if not found.
     */
    T read(Path path) throws IOException;

    /**
     * Deserialize the content of the {@code InputStream}
     * param and return the built object
     * 
     * @return the deserialized object
     */
    T read(InputStream inputStream) throws IOException;

    /**
     * Deserialize the content of the {@code java.io.Reader}
     * param and return the built object
     * 
     * @return the deserialized object
     */
    T read(java.io.Reader reader) throws IOException;

}
