/*
 * Defines a path-addressed store of raw content, with list, write, getStream and delete, plus
 * helpers that wrap bytes, strings or input streams as a Stream carrying a MIME type and a length.
 * A Stream owns its InputStream, and closing it closes that stream. The static read helpers drain
 * an InputStream into a String, and closing the store does nothing unless an implementation
 * overrides it.
 */
package net.veltano.neo.serioulizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.input.ReaderInputStream;

public interface Serioulizer extends Closeable {

    public static interface Stream extends Closeable {
        InputStream getInputStream();
        String      getMimeType();
        /**
         * 
         * @return length of the stream or -1
         */
        long        getLength();
    }
    static class StreamImpl implements Stream {
        public final InputStream inputStream;
        public final String      mimeType;
        /**
         * length of the stream or -1
         */
        public final long        length;
        StreamImpl(InputStream inputStream, String mimeType, long length) {
            this.inputStream = inputStream;
            // A null MIME type defaults to UTF-8 plain text, giving text/plain;charset=UTF-8.
            this.mimeType    = mimeType != null ? mimeType : "text/plain;charset=" + StandardCharsets.UTF_8.name(); 
            this.length      = length;
        }
        @Override public InputStream getInputStream() { return inputStream; }
        @Override public String      getMimeType()    { return mimeType; }
        @Override public long        getLength()      { return length; }
        @Override public void        close() throws IOException { this.inputStream.close(); }
    }
    
    List<Path>   list(Path folder)                                  throws IOException;
    void         write(Path path, Stream stream)                    throws IOException;
    Stream       getStream(Path path)                               throws IOException;
    void         delete(Path path)                                  throws IOException;
    
    @Override
    default void close() throws IOException {}

    static Stream createStream(InputStream inputStream, String mimeType, long length) {
        // Null input yields a null Stream rather than an empty wrapper, so callers must check the
        // result.
        return inputStream == null ? null : new StreamImpl(inputStream, mimeType, length);
    }
    static Stream createStream(byte[] content, String mimeType) {
        // For a byte array the length is known, so a 5-byte array gives length 5.
        return content == null ? null : new StreamImpl(new ByteArrayInputStream(content), mimeType, content.length);
    }
    static Stream createStream(String content) {
        if ( content == null ) {
            return null;
        }
        String       charset = StandardCharsets.UTF_8.name();
        // The string is encoded to UTF-8 lazily as it is read, so its byte count is never computed
        // and the length is reported as -1.
        InputStream  is      = new ReaderInputStream(new StringReader(content), charset);
        return createStream(is, "text/plain; charset=" + charset, -1);
    }
    static String read(InputStream is) throws IOException {
        String charset = StandardCharsets.UTF_8.name();
        return read(is, charset);
    }
    static String read(InputStream is, String charsetName) throws IOException {
        if ( is == null ) {
            return null;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns -1; the stream is not closed here, so the
        // caller keeps ownership of it.
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(charsetName);
    }
}
