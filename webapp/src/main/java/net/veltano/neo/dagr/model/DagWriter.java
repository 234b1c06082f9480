/*
 * Stores a Dag to a file path, a byte stream or a character writer; each overload may throw
 * IOException.
 */
package net.veltano.neo.dagr.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Path;

public interface DagWriter {
    void write(final Path path, final Dag dag) throws IOException;
    void write(final OutputStream outputStream, final Dag dag) throws IOException;
    void write(final Writer writer, final Dag dag) throws IOException;
}
