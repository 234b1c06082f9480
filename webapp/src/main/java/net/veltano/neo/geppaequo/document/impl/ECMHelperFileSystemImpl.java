package net.veltano.neo.geppaequo.document.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.veltano.neo.serioulizer.Serioulizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* package */
enum ECMHelperFileSystemImpl implements ECMHelper {
    INSTANCE;

    final TikaFileTypeDetector DETECTOR = new TikaFileTypeDetector();
    final Logger log = LoggerFactory.getLogger(ECMHelperFileSystemImpl.class);
    final Path geppaequoTmpDir;
    
    /**
     * All documents live under <java.io.tmpdir>/.geppaequo/stnemucod. mkdirs returns false when
     * the directory already exists, so both branches are normal.
     */
    ECMHelperFileSystemImpl() {
        File tmpdir = new File(System.getProperty("java.io.tmpdir"));
        geppaequoTmpDir = Paths.get(tmpdir.getAbsolutePath(), ".geppaequo", "stnemucod");
        
        if(geppaequoTmpDir.toFile().mkdirs()){
            log.info("created geppaequoTmpDir: {}", geppaequoTmpDir.toString());
        } else {
            log.debug("geppaequoTmpDir: {}", geppaequoTmpDir.toString());
        }
    }
    
    /**
     * path names the parent directory and filename names the document. The filename is checked
     * again because it may contain separators or "..". The input stream is read to the end but
     * left open for the caller.
     */
    void write2GeppaequoTmpDir(Path path, InputStream inputStream, String filename) throws IOException, FileNotFoundException {
        
        Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
        
        Path tmpPath = Files.createDirectories(geppaequoTmpDirized);
        
        File tmpFile = new File(tmpPath.toFile(), filename);
        checkInsideGeppaequoTmpDir(tmpFile.toPath());
        
        log.info("writing to {}", tmpFile.getAbsolutePath());
        
        try (OutputStream outputStream = new FileOutputStream(tmpFile)) {
            int read = 0;
            byte[] bytes = new byte[1024];
            
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            
            outputStream.flush();
            outputStream.close();
        }

    }


    void writeProperties2GeppaequoTmpDir(Path path, Map<String, String> properties, String filename) throws IOException {
        
        Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
        
        Path tmpPath = Files.createDirectories(geppaequoTmpDirized);
        
        // Properties live in a sidecar "<filename>.properties" in the same directory as the
        // document.
        File tmpFile = new File(tmpPath.toFile(), filename + ".properties");
        checkInsideGeppaequoTmpDir(tmpFile.toPath());
        
        log.info("writing properties to {}", tmpFile.getAbsolutePath());
        
        Properties p = new Properties();
        
        // Entries with a null key or value are skipped because Properties, a Hashtable, rejects
        // nulls.
        for(Map.Entry<String, String> entry: properties.entrySet()){
        	if(entry == null){
        		continue;
        	}
        	String key = entry.getKey();
        	if(key == null){
        		continue;
        	}
        	String value = entry.getValue();
        	if(value == null){
        		continue;
        	}
        	p.put(key, value);
        }
        
        
        try (FileWriter fw = new FileWriter(tmpFile)) {
        	p.store(fw, null);
        }

    }


	/**
	 * Creates the directory even when only reading. An absent sidecar yields an empty immutable
	 * map, not an error.
	 */
	Map<String, String> readProperties2GeppaequoTmpDir(Path path, String filename) throws IOException  {
        
        Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
        
        Path tmpPath = Files.createDirectories(geppaequoTmpDirized);
        
        File tmpFile = new File(tmpPath.toFile(), filename + ".properties");
        checkInsideGeppaequoTmpDir(tmpFile.toPath());
        
        if(!tmpFile.exists()){
        	return Collections.emptyMap();
        }
        
        log.info("reading properties from {}", tmpFile.getAbsolutePath());
        
        Properties p = new Properties();
        
        try (FileReader fr = new FileReader(tmpFile)) {
        	p.load(fr);
        }
        
        Map<String, String> result = new HashMap<>();
        
        for (String key: p.stringPropertyNames()) {
            result.put(key, p.getProperty(key));
        }
        
        return result;
    }

	/**
	 * Delete a file in the repo. If path is a directory, delete all files under it,
	 * then remove the emptied parent directories.
	 * @param path file or directory to delete
	 * @throws IOException
	 */
	void deleteFileFromGeppaequoTmpDir(Path path) throws IOException {
        // For a missing target, listDocuments throws FileNotFoundException, so tmpFile is never
        // null at the parent cleanup below.
        File tmpFile = getFileFromGeppaequoTmpDir(path);
    		if((tmpFile == null) || !tmpFile.exists() || tmpFile.isDirectory()){
        // Only regular files are deleted, each with its properties sidecar; the directory itself
        // and its subdirectories remain.
        List<Path> list = listDocuments(path);
        for(Path file: list){
            file.toFile().delete();
            new File(file.toString() + ".properties").delete();
        }
        } else {
		tmpFile.delete();
		new File(tmpFile.getPath() + ".properties").delete();
        		log.debug("{} deleted !", tmpFile.toPath());
        }
		// Walks upward from the deleted file's directory, removing empty directories. The storage
		// root itself is never deleted.
		removeMeAndMyEmptyParents(tmpFile.toPath().getParent(), geppaequoTmpDir);
    }
    
	
    /**
     * Stops at null, at stopAt, or at the first directory that cannot be deleted for any reason.
     * Failures are logged, never thrown.
     */
    void removeMeAndMyEmptyParents(Path path, Path stopAt) throws IOException {

    	for(;; path=path.getParent()) {
    		if ((path == null) || (path.endsWith(stopAt))) {
    			break;
    		}

    		try {
   				Files.delete(path);
   	    		log.debug("{} deleted !", path);
    		} catch (NoSuchFileException x) {
    			log.debug("delete {}: no such file or directory", path);
    			break;
    		} catch (DirectoryNotEmptyException x) {
    			log.debug("delete {}: directory is not empty", path);
    			break;
    		} catch (IOException x) {
    			log.debug("delete {}: directory is not empty", path);
    			break;
    		}
    	}
    }
    

    /**
     * Returns null rather than throwing when the mapped file does not exist.
     */
    File getFileFromGeppaequoTmpDir(Path path) throws IOException  {
        File tmpFile = convertPath2GeppaequoTmpDirPath(path).toFile();
        
        if (!tmpFile.exists()) {
            log.trace("{} not found !", tmpFile.getAbsolutePath());
            return null;
        }
        
        log.trace("reading from {}", tmpFile.getAbsolutePath());
        
        return tmpFile;
    }
    
    /**
     * Maps any caller path into the storage root, and null or empty maps to the root itself. For
     * example, "/etc/x" becomes "<root>/etc/x". "a/../../x" normalizes to "../x" and is rejected
     * by the final containment check.
     */
    Path convertPath2GeppaequoTmpDirPath(Path path) throws IOException  {
        if (path == null) {
            return geppaequoTmpDir;
        }
        Path emptyPath = Paths.get("");
        if (emptyPath.equals(path)) {
            return geppaequoTmpDir;
        }

        
        path = path.normalize(); // 1. remove redundant elements such as "." and ".."

        // at this point there are 2 cases:
        // I. path is absolute 
        //    example: C:/Windows/system.init
        //             /etc/password
        //    path.isAbsolute() == true && path.getRoot() != null
        // II. path is relative
        //    example: folder1/folder2/error.log
        //         or: C:folder1/folder2/error.log
        //    a- on windows path.getRoot() returns "C:" (or null if there is no drive letter)
        //    b- on unix    path.getRoot() == null
        
        
        if (path.isAbsolute()) {

        		// already inside the tmp dir
        		if (path.startsWith(geppaequoTmpDir)) {
        			// Paths already under the root are returned as they are. The startsWith test
        			// on the normalized path already implies containment.
        			return path;
        		}
        		
            // We keep only what is after the drive (if current file system is windows), or after the root (if file sytem is unix)
            // Example: "C:/Windows/system.init" becomes "Windows/system.init",
            // then the method will return "<tmpDir>/.geppaequo/stnemucod/Windows/system.init"

        		if (path.getRoot() != null) {
        			path = path.getRoot().relativize(path);
        		}
        		        		        		
        } else {
            // relative path
        
        		if (path.getRoot() != null) {

        			// 2. relative path with a root: strip the root when it is the file separator
        			Path root = path.getRoot();
        			// Only Windows yields a relative path with a root, and there File.separator is
        			// "\".
        			Path slash = Paths.get(File.separator);
        			
        			if (root.equals(slash)) {
        				 // The path has a root even if it is relative: example: "\winnt\system32"
        				path = root.relativize(path);
            	}
        		} else {
        			// The path has no root: example: "todo.txt" or "C:files/todo.txt"
        			// strip a leading drive letter element

        			// get the name of the first element
					Path first = path.subpath(0, 1);
					if (first != null) {
						String rootAsAString = first.toString();
						if (rootAsAString.length() >= 2) {
							char charAt1 = rootAsAString.charAt(1);
							if (charAt1 == ':') {
								// We have a valid drive letter
								path = first.relativize(path);
							}
						}
					}
        		}
        }
        
        // The resolved path is normalized and must still start with the root, or an IOException is
        // thrown.
        return checkInsideGeppaequoTmpDir(geppaequoTmpDir.resolve(path));
    }

    /**
     * Path.startsWith compares whole elements, so a sibling such as ".../stnemucod2" does not
     * count as inside.
     */
    private Path checkInsideGeppaequoTmpDir(Path path) throws IOException {
        Path normalized = path.normalize();
        if (!normalized.startsWith(geppaequoTmpDir.normalize())) {
            throw new IOException("path is outside of " + geppaequoTmpDir + ": " + path);
        }
        return normalized;
    }
    
    
    /**
     * Collects regular files only, but for the properties sidecar "<name>.properties" of a document
     * "<name>" beside it. Directories are walked but not added, and the order follows the file
     * system.
     */
    final class ProcessFile extends SimpleFileVisitor<Path> {


        final List<Path> list;
        private ProcessFile(List<Path> list){
            this.list = list;
        }
        
        @Override
        public FileVisitResult visitFile( Path aFile, BasicFileAttributes aAttrs ) throws IOException {
            String name = aFile.getFileName().toString();
            if (name.endsWith(".properties") && Files.isRegularFile(aFile.resolveSibling(name.substring(0, name.length() - ".properties".length())))) {
                return FileVisitResult.CONTINUE;
            }
            list.add(aFile);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory( Path aDir, BasicFileAttributes aAttrs ) throws IOException {
            return FileVisitResult.CONTINUE;
        }
    }
    
    
    /**
     * Throws FileNotFoundException when the mapped path does not exist, and a regular file yields
     * a one-element list. Results are absolute paths under the root.
     */
    @Override
    public List<Path> listDocuments(Path path) throws IOException {
        List<Path> ret = new LinkedList<>();
        File dir = convertPath2GeppaequoTmpDirPath(path).toFile();
        if(!dir.exists()){
            throw new FileNotFoundException(dir.getCanonicalPath());
        }
        FileVisitor<Path> fileProcessor = new ProcessFile(ret);
        Files.walkFileTree(dir.toPath(), fileProcessor);
        return ret;
    }
	
	/**
	 * Expects an absolute path under the root, such as one from listDocuments: "<root>/a/b.txt"
	 * gives "a/b.txt". A relative argument makes Path.relativize throw IllegalArgumentException.
	 */
	public Path relativize(Path path){
	    return geppaequoTmpDir.relativize(path);
	}

	/**
	 * Builds a classpath resource name. The leading separator makes Class.getResourceAsStream
	 * treat the name as absolute, not relative to the class package. "docs\x.txt" on Windows
	 * becomes "/docs/x.txt", and an empty path stays empty.
	 */
	String path2absoluteSlashSeparatedString(Path path) {

		String pathAsAStringBefore = path.toString();
		String pathAsAStringAfter = pathAsAStringBefore;
		String separator = FileSystems.getDefault().getSeparator();
		
		if ((pathAsAStringAfter != null) && (pathAsAStringAfter.length() > 0)) {
			// prefix paths not starting with a separator
		    if (!(pathAsAStringAfter.startsWith("\\")) && !(pathAsAStringAfter.startsWith("/"))) {
		    		pathAsAStringAfter = separator + pathAsAStringAfter;
			}
		}
		
		if (separator.equals("\\")) {
			// Windows file separator '\' is transformed to '/'. 
			pathAsAStringAfter = pathAsAStringAfter.replaceAll("\\\\", "/");			
		}
		if (!pathAsAStringBefore.equals(pathAsAStringAfter)) {
			log.trace("Path parameter '{}' transformed to '{}'", pathAsAStringBefore, pathAsAStringAfter); 
		}
		return pathAsAStringAfter;
	}
    
    /**
     * Keyed search has no file-system equivalent. DocumentHelperImpl.find reaches this only for a
     * non-empty query.
     */
    @Override
    public List<Path> findDocuments(Map<String, List<String>> keyValuePairs) {
        throw new UnsupportedOperationException("find method not supported on alternate file system service.");
    }
    


	@Override
	public void updateProperties(Path path, Map<String, String> map) throws IOException {
		// The parent names the directory and the file name names the sidecar. A single-element
		// path has no parent, which maps to the storage root.
		writeProperties2GeppaequoTmpDir(path.getParent(), map, path.getFileName().toString());
	}



	@Override
	public Map<String, String>
	readProperties(Path path) throws IOException {
        // A missing document is an error, as with the Document Service.
        if (!Files.exists(convertPath2GeppaequoTmpDirPath(path))) {
            throw new FileNotFoundException(path.toString());
        }
        return readProperties2GeppaequoTmpDir(path.getParent(), path.getFileName().toString());
	}

	

    @Override
    public void createOrUpdateDocument(Path path, Serioulizer.Stream stream) throws FileNotFoundException, IOException {
    		write2GeppaequoTmpDir(path.getParent(), stream.getInputStream(), path.getFileName().toString());
    }


    @Override
    public void deleteDocuments(Path path) throws IOException {
        deleteFileFromGeppaequoTmpDir(path);
    }


    @Override
    public Serioulizer.Stream getDocumentStream(Path path) throws IOException {

        // The name-based guess comes first. Content detection runs only for stored files, and only
        // when this guess fails.
    		String mimeType = URLConnection.guessContentTypeFromName(path.getFileName().toString());
        
        InputStream inputStream = null;
        long length = -1;
        
        File tmpFile = getFileFromGeppaequoTmpDir(path);
        
        // When the path is not in the store, a classpath resource is tried, and its length stays
        // -1 because it is unknown.
        if (tmpFile == null) {
        		// convert the path to an absolute path, replacing '\' to '/' in order to point to a resource
        		String pathAsString = INSTANCE.path2absoluteSlashSeparatedString(path);

        		// Try to get the resource from the classpath
	        	inputStream = DocumentHelperImpl.class.getResourceAsStream(pathAsString);
	        
	        	if (inputStream == null) {
		            return null;
		        }
	        
        } else {
            length      = tmpFile.length();
        		inputStream = new FileInputStream(tmpFile);
        
        		if (mimeType == null) {
        			// A separate stream is opened for detection so the returned one still starts
        			// at the first byte.
        			try (InputStream closeMe = new FileInputStream(tmpFile)) {
        				mimeType = DETECTOR.probeContentType(closeMe);
        			}
            }
        }
        

        // The caller owns the returned stream and must close it.
        return Serioulizer.createStream(inputStream, mimeType, length);
	}
	

    /**
     * The enum holds no open resources.
     */
    @Override
    public void close() throws IOException {
        // nothing to close. 
    }
}
