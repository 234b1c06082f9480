package net.veltano.neo.serioulizer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Serializes a value of type T to a path, a byte stream or a character writer.
 */
public interface Writer<T> {

    /**
     * Serialize a value into a file.
     */
    void write(Path path, T value) throws IOException;

    /**
     * Writes a value onto the given output stream.
     * 
     * @param out Output stream to use for writing serialized Object
     * 
     * @throws IOException if there is an IO problem during writing data
     * (including potential encoding problem if value cannot be
     * serialized)
     */
    void write(OutputStream out, T value) throws IOException;

    /**
     * Method for writing given value to the passed-in writer.
     *
     * @param w Writer to use for writing content
     *
     * @throws IOException if there is an IO problem during writing data
     * (including potential encoding problem if value cannot be
     * serialized)
     */
    void write(java.io.Writer w, T value) throws IOException;

}
