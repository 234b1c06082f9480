/*
 * Stores documents under a fixed directory below java.io.tmpdir, which is created when the class
 * loads. Every entry point sends incoming paths through convertPath2GeppaequoTmpDirPath. That
 * method strips roots and drive prefixes, resolves the path under the directory, and rejects
 * results that would lie outside it. On top of this sit file writes, "<name>.properties" files
 * read and written beside each document, existence-checked lookup and recursive listing of files.
 * DocumentHelper calls these when no content service is present.
 */
package net.veltano.neo.geppaequo.document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GeppaequoTmpDir {
    static final Logger log = LoggerFactory.getLogger(GeppaequoTmpDir.class);

    static final Path geppaequoTmpDir;
    static {
    	 File tmpdir = new File(System.getProperty("java.io.tmpdir"));
    	 geppaequoTmpDir = Paths.get(tmpdir.getAbsolutePath(), ".geppaequo", "stnemucod");
    	 // mkdirs returns false both when the directory already exists and when creating it fails;
    	 // both cases are only logged, and later createDirectories calls rebuild missing parents.
    	 if (geppaequoTmpDir.toFile().mkdirs()) {
    		 log.info("created geppaequoTmpDir: {}", geppaequoTmpDir.toString());
    	 }
    	 else {
    		 log.debug("geppaequoTmpDir: {}", geppaequoTmpDir.toString());
    	 }
    }
    
    static void write2GeppaequoTmpDir(Path path, InputStream inputStream, String filename) throws IOException, FileNotFoundException {
		Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
		Path tmpPath = Files.createDirectories(geppaequoTmpDirized); // create if not exists
		File tmpFile = new File(tmpPath.toFile(), filename);
		log.info("writing to {}", tmpFile.getAbsolutePath());
		// An existing file with the same name is overwritten; bytes are copied in 1024-byte chunks
		// until read returns -1.
		try(OutputStream outputStream = new FileOutputStream(tmpFile)) {
			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			outputStream.flush();
			outputStream.close();
		}
	}

	static void writeProperties2GeppaequoTmpDir(Path path, Map<String, String> properties, String filename) throws IOException {
		Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
		Path tmpPath = Files.createDirectories(geppaequoTmpDirized); // create if not exists
		File tmpFile = new File(tmpPath.toFile(), filename+".properties");
		log.info("writing properties to {}", tmpFile.getAbsolutePath());
		
		Properties p = new Properties();
		// Properties extends Hashtable and rejects null keys and values, so such entries are
		// dropped instead of causing an exception.
		for(Map.Entry<String, String> entry: properties.entrySet()) {
			if (entry == null) continue;
			String key = entry.getKey();
			if (key == null) continue;
			String value = entry.getValue();
			if (value == null) continue;
			p.put(key, value);
		}
		
		try(FileWriter writer = new FileWriter(tmpFile)) {		
			p.store(writer, null);
		}
	}
	
	static Map<String, String> readProperties2GeppaequoTmpDir(Path path, String filename) throws IOException {
		Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
		// Even a read creates the directory chain, so looking up properties for a new path leaves
		// empty directories behind.
		Path tmpPath = Files.createDirectories(geppaequoTmpDirized); // create if not exists
		File tmpFile = new File(tmpPath.toFile(), filename+".properties");
		if ( ! tmpFile.exists() ) {
			// A missing properties file yields an empty immutable map; otherwise the result is a
			// new mutable HashMap.
			return Collections.emptyMap();
		}
		
		log.info("reading properties from {}", tmpFile.getAbsolutePath());
		
		Properties p = new Properties();
		try(FileReader reader = new FileReader(tmpFile)) {		
			p.load(reader);
		}
		
		Map<String, String> result = new HashMap<>();
		for(String key: p.stringPropertyNames()) {
			result.put(key, p.getProperty(key));
		}
		return result;
	}
	
	/**
	 * null if it does not exists
	 */
	static File getFileFromGeppaequoTmpDir(Path path) throws IOException {
		// The returned File may be a directory; callers check that themselves.
		File tmpFile = convertPath2GeppaequoTmpDirPath(path).toFile();
		if ( ! tmpFile.exists() ) {
			log.trace("{} not found !", tmpFile.getAbsolutePath());
			return null;
		}
		log.trace("reading from {}", tmpFile.getAbsolutePath());
		return tmpFile;
	}

	static Path convertPath2GeppaequoTmpDirPath(Path path) throws IOException {
		
		// Null and the empty path both mean the storage root itself.
		if (path == null) {
			return geppaequoTmpDir;
		}
		
		Path emptyPath = Paths.get("");
		if (emptyPath.equals(path)) {
			return geppaequoTmpDir;
		}

		path = path.normalize();
		
		 if (path.isAbsolute()) {
			 // An absolute path already inside the storage directory is returned as is, which
			 // makes the conversion idempotent.
			 if (path.startsWith(geppaequoTmpDir)) {
				 // already converted
				 return path;
			 }
			 // remove root
			 if (path.getRoot() != null) {
				 // at least Linux and Windows
				 path = path.getRoot().relativize(path);
			 } 
		 }
		 else {
			 if (path.getRoot() != null) {
				 // not happening on Linux but could on Windows
				 Path root = path.getRoot();
				 Path slash = Paths.get(File.separator);
				 if (root.equals(slash)) {
					 path = root.relativize(path);
				 }
			 } 
			 else {
				 // A first element whose second character is ':' is treated as a drive prefix:
				 // "C:/docs/a.txt" parsed as relative becomes "docs/a.txt".
				 Path first = path.subpath(0, 1);
				 
				 if (first != null) {
					 String rootAsAString = first.toString();
					 if (rootAsAString.length() >= 2) {
						 char secondChar = rootAsAString.charAt(1);
						 if (secondChar == ':') {
							 // toto = C:
							 // toto/a/b.c => delete toto/
							 path = first.relativize(path);
						 } 
					 } 					 
				 }
			 }
		 }

		 // Normalizing after resolving catches ".." steps. "../x" resolves to the parent of the
		 // storage directory plus "x", fails the startsWith check, and raises an IOException.
		 Path resolved = geppaequoTmpDir.resolve(path).normalize();
		 if (!resolved.startsWith(geppaequoTmpDir)) {
			 throw new IOException("Path '" + path + "' is outside of " + geppaequoTmpDir);
		 }
		 return resolved;
	}

	static List<Path> listFilesFromGeppaequoTmpDir(Path path) throws IOException {
		List<Path> files = new LinkedList<>();		
		File dir = convertPath2GeppaequoTmpDirPath(path).toFile();
		if ( ! dir.exists() ) {
			// A missing directory throws instead of returning an empty list. A path naming a
			// single file yields a list holding just that file, because the walk visits it
			// directly.
			throw new FileNotFoundException(dir.getCanonicalPath());
		}
		FileVisitor<Path> fileProcessor = new ProcessFile(files);
		Files.walkFileTree( dir.toPath(), fileProcessor );
		return files;
	}
	
	public static Path relativize(Path path) {
		// The path must be absolute like the storage root, or relativize throws
		// IllegalArgumentException; for example, root/docs/a.txt gives docs/a.txt.
		return geppaequoTmpDir.relativize(path);
	}
	
	/**
	 * Replaces all \ by / (Windows becomes Unix) and
	 * makes the result start with /
	 * 
	 * @param path cannot be null
	 * @return /a/b/c
	 */	
	static String path2absoluteSlashSeparatedString(final Path path){
		String pathAsAStringBefore = path.toString();
		String pathAsAStringAfter = pathAsAStringBefore;
		
		String separator = FileSystems.getDefault().getSeparator();
		
		// An empty string is returned unchanged. A path "docs\a.txt" on Windows becomes
		// "\docs\a.txt" and then "/docs/a.txt".
		if (pathAsAStringAfter != null && pathAsAStringAfter.length()>0) {
			if (!pathAsAStringAfter.startsWith("\\") && !pathAsAStringAfter.startsWith("/")){
				pathAsAStringAfter = separator + pathAsAStringAfter;
			}
		}
		
		if (separator.equals("\\")) {
			pathAsAStringAfter = pathAsAStringAfter.replaceAll("\\\\", "/");
		}
		if (!pathAsAStringBefore.equals(pathAsAStringAfter)) {
			log.trace("Path parameter '{}' transformed to '{}'", pathAsAStringBefore, pathAsAStringAfter);
		}
		return pathAsAStringAfter;
	}
	
	/**
	 * Collects only the files the walk visits into the shared list, in the order the file system
	 * returns them; directories are entered but never added.
	 */
	static final class ProcessFile extends SimpleFileVisitor<Path> {

		final List<Path> list;

		private ProcessFile(final List<Path> list) {
			this.list = list;
		}

		// process only files
		@Override
		public FileVisitResult visitFile(Path aFile, BasicFileAttributes aAttrs)
				throws IOException {
			list.add(aFile); 
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path aDir,
				BasicFileAttributes aAttrs) throws IOException {
			// do not process directories
			return FileVisitResult.CONTINUE;
		}
	}

}
