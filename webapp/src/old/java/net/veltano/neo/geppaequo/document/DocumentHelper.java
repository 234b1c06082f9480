/*
 * Gives documents one API over two storage back ends, chosen anew on every call. If
 * ECMListener.getEcmService() is non-null, each operation goes to ECMListener.getEcmHelper().
 * Otherwise it goes to GeppaequoTmpDir, which maps paths into a local temporary directory and
 * keeps properties in a "<name>.properties" file beside the document. When a file is missing
 * locally, read and getInputStream fall back to a classpath resource. Streams that are returned
 * are left open for the caller to close.
 */
package net.veltano.neo.geppaequo.document;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.veltano.neo.geppaequo.cmis.ECMHelper;
import net.veltano.neo.geppaequo.cmis.ECMListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentHelper {
    static final Logger log = LoggerFactory.getLogger(DocumentHelper.class);

    private DocumentHelper(){}       

    public static Path relativize(Path path) throws IOException {
    	// With a content service the path is made relative to "/", e.g. "/docs/a.txt" becomes
    	// "docs/a.txt"; otherwise it is made relative to the temporary directory root.
    	if (ECMListener.getEcmService() != null) 
    		return Paths.get("/").relativize(path);
    	else
    		return GeppaequoTmpDir.relativize(path);
    }
    
    public static List<Path> list(Path path) throws IOException {
	    List<Path> paths = null;
	    if (ECMListener.getEcmService() != null) {
	    	paths = ECMListener.getEcmHelper().listDocuments(path);	
	    }
	    else {
	    	// Locally this walks the converted directory recursively, returns only files, and
	    	// throws FileNotFoundException if the directory does not exist.
	    	paths = GeppaequoTmpDir.listFilesFromGeppaequoTmpDir(path); 
	    }
        return paths;
	}

    public static List<String> getDocumentPaths(Path path) throws IOException {
        return paths2strings(list(path));
    }

    public static List<String> find(Map<String, List<String>> keyValuePairs) throws IOException {
    	// Null or empty criteria return an empty list before the back end is checked, so even the
    	// local mode does not throw for them.
    	if (keyValuePairs == null || keyValuePairs.size() == 0) {
    		return Collections.emptyList();
    	}
        if (ECMListener.getEcmService() != null) {
            return paths2strings(ECMListener.getEcmHelper().findDocuments(keyValuePairs));
        }
        else {
        	throw new UnsupportedOperationException("No EcmService detected - find method not supported on alternate file system service.");
        }
    }
    
    public static void updateProperties(Path path, Map<String, String> properties) throws IOException {
	    if (ECMListener.getEcmService() != null) {
	    	ECMListener.getEcmHelper().updateProperties(path, properties);    	
	    }
	    else {
	    	// A path with a single element has a null parent, which the conversion maps to the
	    	// temporary directory root, so the properties file lands at the top level.
	    	GeppaequoTmpDir.writeProperties2GeppaequoTmpDir(path.getParent(), properties, path.getFileName().toString());
	    }
    }
    
    public static Map<String, String> readProperties(Path path) throws IOException {
	    if (ECMListener.getEcmService() != null) {
	    	return ECMListener.getEcmHelper().readProperties(path);    	
	    }
	    else {
	    	return GeppaequoTmpDir.readProperties2GeppaequoTmpDir(path.getParent(), path.getFileName().toString());
	    }
    }

	private static List<String> paths2strings(List<Path> paths) {
		if (paths == null) {
    		return Collections.emptyList();
    	}
		// Guava's transform returns a lazy view: each element is converted on access, and changes
		// to the source list show through.
		return Lists.transform(paths, new Function<Path, String>() {
			@Override
			public String apply(Path path) {
				return  path.toString();
			}
		});
	}

    public static void write(Path path, ECMHelper.Stream stream) throws IOException {
	    if (ECMListener.getEcmService() != null) {
	    	ECMListener.getEcmHelper().createOrUpdateDocument(path, stream);
	    }
	    else {
	    	// The local copy reads the stream to its end but does not close it, so the caller
	    	// stays responsible for the stream it passed in.
	    	GeppaequoTmpDir.write2GeppaequoTmpDir(path.getParent(), stream.getInputStream(), path.getFileName().toString());
	    }
    }

    public static ECMHelper.Stream read(Path path) throws IOException {
	    String filename = null;
	    InputStream inputStream = null;
	    long length = 0;

	    if (ECMListener.getEcmService() != null) {
            ECMHelper.Stream contentStream = ECMListener.getEcmHelper().getDocumentStream(path);
            // A document the content service does not find yields null rather than an exception.
            if (contentStream == null) {
                return null;
            }
            String mimeType = contentStream.getMimeType();
            if (mimeType == null) {
            	mimeType = "application/octet-stream"; 
            }
            return new StreamImpl(contentStream.getInputStream(), mimeType, contentStream.getLength());
	    }
	    else {
	    	File tmpFile = GeppaequoTmpDir.getFileFromGeppaequoTmpDir(path);
	    	filename = path.getFileName().toString();
    		if (tmpFile == null) {
    			// documents not found on file system then will rely on classpath resources  			
  			  String pathAsString = GeppaequoTmpDir.path2absoluteSlashSeparatedString(path); 
  			  InputStream cpInputStream = DocumentHelper.class.getResourceAsStream(pathAsString);
  			  if (cpInputStream == null) {
  				  return null;
  			  }
  			  // The resource is read fully into memory because getResourceAsStream gives no
  			  // length. Its bytes are kept as they are, so binary resources come back intact.
  			  byte[] bytes;
  			  try (InputStream in = cpInputStream) {
  				  bytes = ByteStreams.toByteArray(in);
  			  }
  			  length = bytes.length;
  			  inputStream = new ByteArrayInputStream(bytes);
    		}
    		else {
    	    	// A directory cannot be streamed as a document, so it is reported like a missing
    	    	// one, with null.
    	    	if (tmpFile.isDirectory() || !tmpFile.exists()) {
    	    		return null;
    	    	}
    	    	inputStream = new FileInputStream(tmpFile);
    	    	length = Files.size(tmpFile.toPath());
    		}	
	    }
	    // The type is guessed from the file name only; a name with no recognised extension falls
	    // back to application/octet-stream.
	    String mimeType = URLConnection.guessContentTypeFromName(filename);
	    if (mimeType == null) {
	    	mimeType = "application/octet-stream"; 
	    }
	    return new StreamImpl(inputStream, mimeType, length);
	}

    public static InputStream getInputStream(Path path) throws IOException {

        if (ECMListener.getEcmService() != null) {
            ECMHelper.Stream contentStream = ECMListener.getEcmHelper().getDocumentStream(path);
            if (contentStream == null) {
                return null;
            }
            return contentStream.getInputStream();
        }
        else {
            File tmpFile = GeppaequoTmpDir.getFileFromGeppaequoTmpDir(path);
            // Same lookup order as read, but no type or length is computed, and a missing
            // classpath resource returns null.
            if (tmpFile == null) {
                // documents not found on file system will rely on classpath resources instead  			
                String pathAsString = GeppaequoTmpDir.path2absoluteSlashSeparatedString(path);
                return DocumentHelper.class.getResourceAsStream(pathAsString);
            }
            return new FileInputStream(tmpFile);
        }
	}

    public static boolean delete(Path path) throws IOException {
	    if (ECMListener.getEcmService() != null) {
	    	ECMListener.getEcmHelper().deleteDocuments(path);
	    }
	    else {
        	File tmpFile = GeppaequoTmpDir.getFileFromGeppaequoTmpDir(path);
        	
        	// A regular file is deleted directly. Any other target is listed recursively and each
        	// file in it is deleted; the results of File.delete are not checked.
        	if (tmpFile != null && tmpFile.exists() && !tmpFile.isDirectory() ) {
        		tmpFile.delete();
        		log.debug("{} deleted !", tmpFile.toPath());
        	}
        	else {
		    	List<Path> list = GeppaequoTmpDir.listFilesFromGeppaequoTmpDir(path); 
		    	for (Path file : list) {
		    		file.toFile().delete();
		    	}
        	}
        	// Afterwards it prunes the now-empty directories above the target, walking upward
        	// until it reaches the temporary directory root.
        	removeMeAndMyEmptyParents(tmpFile.toPath().getParent(), GeppaequoTmpDir.geppaequoTmpDir);
	    }
	    // Returns true whenever no exception was thrown; the value does not tell whether anything
	    // was deleted.
	    return true;
    }

    /**
     * Holds the stream, the MIME type and the length exactly as given; the fields are final, so
     * each instance describes one opened document.
     */
    public static final class StreamImpl implements ECMHelper.Stream {
	    public final InputStream inputStream;
		public final String mimeType;
		public final long length;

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
			return mimeType;
		}

		@Override
		public long getLength() {
			return length;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in bufferSize-character chunks, closes it through
	 * try-with-resources, and returns the text.
	 */
	private static String slurp(final InputStream is, final int bufferSize) throws IOException
	{
	      char[] buffer = new char[bufferSize];
	      StringBuilder out = new StringBuilder();
	      try (Reader in = new InputStreamReader(is, "UTF-8")) {
	        for (;;) {
	          int rsz = in.read(buffer, 0, buffer.length);
	          if (rsz < 0) {
	            break;
	          }
	          out.append(buffer, 0, rsz);
	        }
	      }
	      return out.toString();
	}

	static void removeMeAndMyEmptyParents(Path path, Path stopAt) throws IOException {
		// Deletes path and then each parent while the current path does not end with stopAt. For
		// example, with stopAt tmp and path tmp/a/b, it deletes tmp/a/b, then tmp/a, and stops at
		// tmp. The first failure ends the walk.
		while( path != null && !path.endsWith(stopAt)) {
		    try {
		        Files.delete(path);
		        log.debug("{} deleted !", path);
		    } catch (NoSuchFileException x) {
		        log.debug("delete {}: no such file or directory", path);
		        return;
		    } catch (DirectoryNotEmptyException x) {
		        // directory is not empty - this is a normal case if there is a document in the current directory
		        log.debug("delete {}: directory is not empty", path);
		        return;
		    } catch (IOException x) {
		        // reports a failure to delete the file for some other reason
		        log.debug("delete {}: directory is not empty", path);
		        return;
		    }
		    // Reached only after a successful delete, so a non-empty directory higher up is never
		    // touched.
		    path = path.getParent();
		}
	}
}
