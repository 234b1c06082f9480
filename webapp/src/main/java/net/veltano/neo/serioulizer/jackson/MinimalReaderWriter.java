/*
 * Offers only the inherited stream and reader/writer JSON conversion; both path-based methods
 * throw UnsupportedOperationException, so it suits callers that do their own file handling.
 */
package net.veltano.neo.serioulizer.jackson;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Path;

import javax.enterprise.inject.Alternative;

@Alternative
public final class MinimalReaderWriter<T> extends AbstractReaderWriter<T> {

    public MinimalReaderWriter(TypeReference<T> valueTypeRef) {
        super(valueTypeRef);
    }

    @Override
    public T read(Path path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(Path path, T value) throws IOException {
        throw new UnsupportedOperationException();
    }

}
