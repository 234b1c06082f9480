package net.veltano.neo.geppaequo.cmis;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.ReaderInputStream;

/**
 * Provides methods to interact with a CMIS compliant server.
 */
public interface ECMHelper extends Closeable {
	/**
	 * Pairs document content with its mime type and length; closing the Stream closes the
	 * underlying input stream.
	 */
	interface Stream extends Closeable {
		InputStream getInputStream();
		String getMimeType();
		long getLength();
	}
	/**
	 * Holds the caller's InputStream as given, so closing this Stream closes that same stream.
	 */
	final class StreamImpl implements Stream {
		final public InputStream inputStream;
		final public String mimeType;
		final public long length;

		StreamImpl(InputStream inputStream, String mimeType, long length) {
			this.inputStream = inputStream;
			this.mimeType = mimeType;
			this.length = length;
		}

		@Override
		public InputStream getInputStream() {
			return inputStream;
		}

		@Override
		public String getMimeType() {
			// A null mime type is reported as the generic binary type, so this getter never
			// returns null.
			return (mimeType != null) ? mimeType : "application/octet-stream";
		}

		@Override
		public long getLength() {
			return length;
		}

		@Override
		public void close() throws IOException {
			inputStream.close();
		}
	}

	/**
	 * Creates the document at f if it does not exist. Updates the document at f if it already exists.
	 * 
	 * @param f
	 * @param s
	 * @throws IOException
	 */
	void createOrUpdateDocument(Path f, Stream s) throws IOException ;
	/**
	 * Retrieves the content stream and associated mime type of the document at f. 
	 * @param f
	 * @return
	 * @throws IOException
	 */
	Stream getDocumentStream(Path f) throws IOException;
	
	/**
	 * Creates the document at file and writes a UTF-8 text file with the specified content.
	 * 
	 * @param file
	 * @param content
	 * @throws IOException
	 */
	void createOrUpdateUTF8Document(Path file, String content) throws IOException;
	/**
	 * Reads the content of a UTF-8 text file from the ECM.
	 * 
	 * @param file
	 * @return the content of a UTF-8 text file from the ECM.
	 * @throws IOException
	 */
	String readUTF8Document(Path file) throws IOException;

	/**
	 * Deletes the specified file. Deleting a folder results in all content being discarded, including all subfolders.
	 * 
	 * @param file
	 * @throws IOException
	 */
	void deleteDocuments(Path file) throws IOException;
	
	/**
	 * Lists all files within the specified folder.
	 * 
	 * @param folder
	 * @return all files within the specified folder. List is empty when files don't exist, but not null.
	 * @throws IOException
	 */
	List<Path> listDocuments(Path folder) throws IOException ;
	
	/**
	 * Retrieve documents by metadata using a key-valued pairs map.
	 * 
	 * @param keyValuePairs
	 * @return an empty list when no result is found, or a list of paths when one or more result(s) are found
	 * @throws IOException
	 */
	List<Path> findDocuments(Map<String, List<String>> keyValuePairs) throws IOException;
	
	/**
	 * Updates repository properties of a document
	 * @param file
	 * @param properties
	 * @throws IOException
	 */
	void updateProperties(Path file, Map<String, String> properties) throws IOException;
	
	/**
	 * Retrieves the properties associated with the document at file
	 * @param file
	 * @return
	 * @throws IOException
	 */
	Map<String, String> readProperties(Path file) throws IOException;

	/**
	 * convenience factory method
	 * 
	 * @param bytes
	 * @param mimeType
	 * @return
	 */
	static Stream createStream(byte[] bytes, String mimeType) {
		// The length is exact for a byte array, e.g. a 12-byte array gives length 12.
		return new StreamImpl(new ByteArrayInputStream(bytes), mimeType, (long) bytes.length);
	}
	
	/**
	 * convenience factory method for UTF-8 plain text content
	 * 
	 * @param content
	 * @return
	 */
	static Stream createStream(String content) {
		// The text is encoded to UTF-8 lazily as it is read, so the byte count is not known in
		// advance and -1 is passed as the length.
		return createStream(new ReaderInputStream(new StringReader(content), Charset.forName("UTF-8")), "text/plain; charset=UTF-8", -1);
	}
	
	/**
	 * convenience factory method
	 * 
	 * @param content
	 * @param mimeType
	 * @return
	 */
	static Stream createStream(String content, String mimeType) {
		// The content is always encoded as UTF-8 whatever mimeType says, so any charset named in
		// mimeType should be UTF-8.
		return createStream(new ReaderInputStream(new StringReader(content), Charset.forName("UTF-8")), mimeType, -1);
	}
	
	/**
	 * convenience factory method
	 * 
	 * @param inputStream
	 * @param mimeType
	 * @param length
	 * @return
	 */
	static Stream createStream(InputStream inputStream, String mimeType, long length) {
		// The length is not checked here; -1 is used when it is unknown.
		return new StreamImpl(inputStream, mimeType, length);
	}
}
