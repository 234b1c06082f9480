/*
 * Loads a Dag from a file path, a byte stream or a character reader.
 */
package net.veltano.neo.dagr.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Path;

public interface DagReader {
    Dag read(final Path path) throws IOException;
    Dag read(final InputStream inputStream) throws IOException;
    Dag read(final Reader reader) throws IOException;
}
