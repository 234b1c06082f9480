/*
 * Wraps bytes, strings, OpenCMIS content streams or raw input streams into ECMHelper.Stream values
 * that carry the data, a MIME type and a length. Every overload ends in a StreamImpl, which owns
 * the wrapped stream and closes it in close(); a length of -1 marks a size that is not known in
 * advance.
 */
package net.veltano.neo.geppaequo.cmis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.commons.io.input.ReaderInputStream;

public class ECMStreamHelper {

    public static ECMHelper.Stream createStream(byte[] bytes, String mimeType) {
        return new StreamImpl(new ByteArrayInputStream(bytes), mimeType, bytes.length);
    }
    
    public static ECMHelper.Stream createStream(String content) {
        // The string is encoded to UTF-8 only as it is read, so its byte length is not known here:
        // "héllo" has 5 chars but 6 bytes, hence -1.
        return createStream(new ReaderInputStream(new StringReader(content), Charset.forName("UTF-8")), "text/plain; charset=UTF-8", -1);
    }

    public static ECMHelper.Stream createStream(String content, String mimeType) {
        return createStream(new ReaderInputStream(new StringReader(content), Charset.forName("UTF-8")), mimeType, -1);
    }
    
    public static ECMHelper.Stream createStream(ContentStream contentStream) {
        // Passes the length reported by CMIS through unchanged, including any unknown-length value
        // it reports.
        return createStream(contentStream.getStream(), contentStream.getMimeType(), contentStream.getLength());
    }
    
    public static ECMHelper.Stream createStream(InputStream inputStream, String mimeType, long length) {
        return new StreamImpl(inputStream, mimeType, length);
    }
    
    final static class StreamImpl implements ECMHelper.Stream {

        final public InputStream inputStream;
        final public String mimeType;
        final public long      length;
        
        StreamImpl(InputStream inputStream, String mimeType, long length) {
            this.inputStream = inputStream;
            this.mimeType    = mimeType;
            this.length      = length;
        }
        
        @Override
        public InputStream getInputStream() {
            return inputStream;
        }

        @Override
        public String getMimeType() {
            // A null type given at creation is reported as the generic binary type instead of
            // null.
            return mimeType != null ? mimeType : "application/octet-stream";
        }

        @Override
        public long getLength() {
            return length;
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper releases the underlying stream, so a caller must not close it
            // again separately.
            this.inputStream.close();
        }
        
    }

}
