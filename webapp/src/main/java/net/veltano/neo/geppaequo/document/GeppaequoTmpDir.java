/*
 * Maps logical document paths onto a directory below the system temp dir and keeps each document's
 * content and its properties there as plain files. The static initializer creates that base
 * directory once, when the class loads. Every accessor first passes its path through
 * convertPath2GeppaequoTmpDirPath, so all reads and writes land under the base directory.
 * Properties live in a sibling "<filename>.properties" file next to the document, written and read
 * with java.util.Properties.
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

/**
 * Local fallback used when no EcmService is available through JNDI:
 * documents and their properties are kept in a directory below the system temp dir.
 */
final class GeppaequoTmpDir {

    /**
     * Collects each regular file the walk visits into the list supplied by the caller; directories
     * are visited but never added.
     */
    final static class ProcessFile extends SimpleFileVisitor<Path> {

        final List<Path> list;

        private ProcessFile(List<Path> list) {
            this.list = list;
        }

        /**
         * Add file to the list.
         */
        @Override
        public FileVisitResult visitFile(Path aFile, BasicFileAttributes aAttrs) throws IOException {
            list.add(aFile);
            return FileVisitResult.CONTINUE;
        }

        /**
         * Returning CONTINUE lets the walk descend into every subdirectory, so listings are
         * recursive.
         */
        @Override
        public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
            return FileVisitResult.CONTINUE;
        }
    }

    final static Logger log = LoggerFactory.getLogger(GeppaequoTmpDir.class);
    /**
     * Absolute base directory, fixed at class load; every converted path must start with it.
     */
    final static Path geppaequoTmpDir;

    static {
        File tmpdir = new File(System.getProperty("java.io.tmpdir"));
        geppaequoTmpDir = Paths.get(tmpdir.getAbsolutePath(), ".geppaequo", "stnemucod");
        // mkdirs returns false both when the directory already exists and when creation fails;
        // either case is only logged at debug level, never raised.
        if (geppaequoTmpDir.toFile().mkdirs()) {
            log.info("created geppaequoTmpDir: {}", geppaequoTmpDir.toString());
        } else {
            log.debug("geppaequoTmpDir: {}", geppaequoTmpDir.toString());
        }
    }

    /**
     * The path names the folder and filename the entry inside it; missing folders are created and
     * an existing file is overwritten. The input stream is only read here, not closed, so the
     * caller still owns it.
     */
    static void write2GeppaequoTmpDir(Path path, InputStream inputStream, String filename) throws IOException, FileNotFoundException {

        Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
        Path tmpPath = Files.createDirectories(geppaequoTmpDirized);
        File tmpFile = new File(tmpPath.toFile(), filename);
        log.info("writing to {}", tmpFile.getAbsolutePath());
        try (OutputStream outputStream = new FileOutputStream(tmpFile)) {
            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks until read signals end of stream with -1.
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            outputStream.flush();
            outputStream.close();
        }
    }

    /**
     * For a document named "a.pdf" this writes "a.pdf.properties" in the same folder, replacing
     * any earlier file.
     */
    static void writeProperties2GeppaequoTmpDir(Path path, Map<String, String> properties, String filename) throws IOException {

        Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
        Path tmpPath = Files.createDirectories(geppaequoTmpDirized);
        File tmpFile = new File(tmpPath.toFile(), filename + ".properties");
        log.info("writing properties to {}", tmpFile.getAbsolutePath());

        Properties p = new Properties();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // Null entries, keys and values are skipped because Properties, a Hashtable, throws
            // NullPointerException on null keys or values.
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            String value = entry.getValue();
            if (value == null) {
                continue;
            }
            p.put(key, value);
        }
        try (FileWriter fw = new FileWriter(tmpFile)) {
            p.store(fw, null);
        }
    }

    /**
     * Creates the folder even though it only reads; a missing properties file yields an empty,
     * immutable map rather than an exception.
     */
    static Map<String, String> readProperties2GeppaequoTmpDir(Path path, String filename) throws IOException {
        Path geppaequoTmpDirized = convertPath2GeppaequoTmpDirPath(path);
        Path tmpPath = Files.createDirectories(geppaequoTmpDirized);
        File tmpFile = new File(tmpPath.toFile(), filename + ".properties");

        if (!tmpFile.exists()) {
            return Collections.emptyMap();
        }
        log.info("reading properties from {}", tmpFile.getAbsolutePath());
        
        Properties p = new Properties();
        try (FileReader fr = new FileReader(tmpFile)) {
            p.load(fr);
        }

        // Copying into a HashMap gives the caller a mutable map holding only String keys and
        // values.
        Map<String, String> result = new HashMap<>();
        for (String key : p.stringPropertyNames()) {
            result.put(key, p.getProperty(key));
        }
        return result;
    }

    /**
     * Returns null when nothing exists at the converted path, so callers must check; the result
     * may be a folder as well as a file.
     */
    static File getFileFromGeppaequoTmpDir(Path path) throws IOException {
        File tmpFile = convertPath2GeppaequoTmpDirPath(path).toFile();
        if (!tmpFile.exists()) {
            log.trace("{} not found !", tmpFile.getAbsolutePath());
            return null;
        }
        log.trace("reading from {}", tmpFile.getAbsolutePath());
        return tmpFile;
    }

    /**
     * Null or empty paths map to the base directory itself. Absolute paths already under it are
     * returned unchanged; other absolute paths lose their root, so "/docs/a.txt" becomes
     * base/docs/a.txt. A relative path whose first element has ':' as its second character drops
     * that element, so "C:/docs/a.txt" parsed as relative becomes base/docs/a.txt.
     */
    static Path convertPath2GeppaequoTmpDirPath(Path path) throws IOException {
        if (path == null) {
            return geppaequoTmpDir;
        }
        Path emptyPath = Paths.get("");
        if (emptyPath.equals(path)) {
            return geppaequoTmpDir;
        }

        path = path.normalize();
        if (path.isAbsolute()) {
            if (path.startsWith(geppaequoTmpDir)) {
                return path;
            }
            if (path.getRoot() != null) {
                path = path.getRoot().relativize(path);
            }

        } else {
            if (path.getRoot() != null) {
                //only '/' as root label is taken in account, C:/, /Volume
                //case of UNIX-like FileSystem (Linux Mac OSX Windows)
                Path root = path.getRoot();
                Path slash = Paths.get(File.separator);
                if (root.equals(slash)) {
                    path = root.relativize(path);
                }
            } else {
                //case of Windows File System 
                Path first = path.subpath(0, 1);
                if (first != null) {
                    String rootAsAString = first.toString();
                    if (rootAsAString.length() >= 2) {
                        char charAt1 = rootAsAString.charAt(1);
                        if (charAt1 == ':') {
                            path = first.relativize(path);
                        }
                    }
                }

            }
        }
        // Normalizing after resolving collapses "..", so "../x" would end up beside the base
        // directory; any result outside it is rejected with an IOException.
        Path resolved = geppaequoTmpDir.resolve(path).normalize();
        if (!resolved.startsWith(geppaequoTmpDir)) {
            throw new IOException("Path '" + path + "' is outside of " + geppaequoTmpDir);
        }
        return resolved;
    }

    /**
     * Returns absolute paths of every regular file below the converted path, in walk order; a
     * missing target raises FileNotFoundException naming its canonical path.
     */
    static List<Path> listFilesFromGeppaequoTmpDir(Path path) throws IOException {

        List<Path> ret = new LinkedList<>();
        File dir = convertPath2GeppaequoTmpDirPath(path).toFile();
        if (!dir.exists()) {
            throw new FileNotFoundException(dir.getCanonicalPath());
        }

        FileVisitor<Path> fileProcessor = new ProcessFile(ret);
        Files.walkFileTree(dir.toPath(), fileProcessor);
        return ret;
    }

    /**
     * Inverse of the conversion for paths under the base directory, e.g. base/docs/a.txt gives
     * docs/a.txt.
     */
    public static Path relativize(Path path) {
        return geppaequoTmpDir.relativize(path);
    }

    /**
     * Turns path into an absolute, '/' separated string usable for classpath resource lookup.
     *
     * @param path
     * @return
     */
    static String path2absoluteSlashSeparatedString(Path path) {
        // Example: "docs\a.txt" on Windows and "docs/a.txt" elsewhere both become "/docs/a.txt";
        // an empty path stays an empty string.
        String pathAsAStringBefore = path.toString();
        String pathAsAStringAfter = pathAsAStringBefore;

        // Path.toString does not add any leading '/' but we need to find resources with documentation/... absolute path
        String separator = FileSystems.getDefault().getSeparator();
        if ((pathAsAStringAfter != null)
                && (pathAsAStringAfter.length() > 0)
                && !(pathAsAStringAfter.startsWith("\\") || pathAsAStringAfter.startsWith("/"))) {
            pathAsAStringAfter = separator + pathAsAStringAfter;
        }
        if (separator.equals("\\")) {
            // The regex "\\\\" matches one literal backslash, so each backslash becomes '/'.
            pathAsAStringAfter = pathAsAStringAfter.replaceAll("\\\\", "/");
        }
        if (pathAsAStringBefore.equals(pathAsAStringAfter) == false) {
            log.trace("Path parameter '{}' transformed to '{}'", pathAsAStringBefore, pathAsAStringAfter);
        }
        return pathAsAStringAfter;
    }
}
