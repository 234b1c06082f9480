/*
 * Keeps values in a map keyed by path instead of serializing them, so only the path-based read and
 * write work, and the stream and reader/writer variants throw UnsupportedOperationException.
 * Writing null removes the entry, and reading an absent path returns null, as the Reader contract
 * allows.
 */
package net.veltano.neo.serioulizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.inject.Alternative;

@Alternative
public class InMemoryReaderWriter<T> implements ReaderWriter<T> {

    private final Map<Path, T> map; 

    public InMemoryReaderWriter() {
        this(new HashMap<>()); 
    }
    
    public InMemoryReaderWriter(Map<Path, T> objectStore) {
        // A null map falls back to a fresh HashMap, while a given map is used directly, so any
        // holder of that map sees every write.
        this.map = ( objectStore != null ) ? objectStore : new HashMap<>(); 
    }

    @Override
    public void write(OutputStream outputStream, T value) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(java.io.Writer writer, T value) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(Path path, T value) throws IOException {
        if ( value == null ) {
            map.remove(path);
        }
        else {
            map.put(path, value);
        }
    }

    @Override
    public T read(InputStream inputStream) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public T read(java.io.Reader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public T read(Path path) throws IOException {
        return map.get(path);
    }

}
