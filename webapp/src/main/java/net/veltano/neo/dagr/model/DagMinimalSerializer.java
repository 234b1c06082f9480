/*
 * Serializer that works only with streams, readers and writers from DagAbstractSerializer; both
 * Path overloads throw UnsupportedOperationException.
 */
package net.veltano.neo.dagr.model;

import java.io.IOException;
import java.nio.file.Path;

public final class DagMinimalSerializer extends DagAbstractSerializer {

    @Override
    public Dag read(final Path path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(final Path path, final Dag dag) throws IOException {
        throw new UnsupportedOperationException();
    }
}
