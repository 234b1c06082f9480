/*
 * Redirects the user.home system property to a randomly named directory under the temp directory,
 * so tests can write configuration and Maven settings files there without touching the real home.
 * A test calls pushFakeUserHome first so that the .shakuntala and .m2 directories exist. It then
 * fills application.conf or settings.xml with pushConfig or pushSettings, and calls
 * popTrueUserHome to restore the saved home and delete the fake tree. The paths are static, so
 * every subclass in one JVM shares the same fake home, and the methods return this so calls can
 * chain.
 */
package net.veltano.neo.shakuntala;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EventSpyAbstractTest {

    private static Logger log = LoggerFactory.getLogger(EventSpyAbstractTest.class);

    /**
     * Prints the file part of each URL on the system class loader's search path, one per line.
     */
    static void dumpClasspath() {
        ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();
        URL[] urls = ((URLClassLoader) sysClassLoader).getURLs();
        for (int i = 0; i < urls.length; i++) {
            System.out.println(urls[i].getFile());
        }
    }

    protected static final String   workingDir           = System.getProperty("java.io.tmpdir");

    /**
     * Captured once at class initialisation, before any push, so popTrueUserHome always restores
     * the value the JVM started with.
     */
    protected static final String   trueUserHome         = System.getProperty("user.home");

    /**
     * The eight-character suffix, for example user.home.K3Z09QAB, makes it unlikely that separate
     * runs share a directory.
     */
    protected static final File     fakeUserHome         = Paths.get(workingDir, "user.home." + new RandomString(8).nextString()).toFile();

    protected static final File     fakeShakuntalaConfDir = new File(fakeUserHome, ".shakuntala");

    protected static final File     fakeM2Home            = new File(fakeUserHome, ".m2"); 

    protected static final File     fakeShakuntalaConf   = new File(fakeShakuntalaConfDir, "application.conf");

    protected static final File     fakeSettingsXml      = new File(fakeM2Home, "settings.xml");

    protected EventSpyAbstractTest pushFakeUserHome() throws IOException {
        // The property is set before the directories are created, and the path is resolved to
        // canonical form, so code reading user.home afterwards sees an absolute path.
        System.setProperty("user.home", fakeUserHome.getCanonicalPath());

        if (!fakeShakuntalaConfDir.exists()) {
            // mkdirs also creates fakeUserHome itself as the missing parent.
            fakeShakuntalaConfDir.mkdirs();
        }
        if (!fakeM2Home.exists()) {
            fakeM2Home.mkdirs();
        }
        return this;
    }

    /**
     * The config paths are logged only for files that a push has already written.
     */
    public EventSpyAbstractTest log() throws IOException {
        log.debug("user.home        = '{}'", System.getProperty("user.home"));
        if (fakeShakuntalaConf.exists()) {
            log.info("application.conf = '{}'", fakeShakuntalaConf.getCanonicalPath());
        }
        if (fakeSettingsXml.exists()) {
            log.info("settings.xml     = '{}'", fakeSettingsXml.getCanonicalPath());
        }
        return this;
    }

    /**
     * The property is restored before the deletion, so user.home is back to its real value even if
     * deleteDirectory throws.
     */
    protected EventSpyAbstractTest popTrueUserHome() throws IOException {
        System.setProperty("user.home", trueUserHome);
        if (fakeUserHome.exists()) {
            FileUtils.deleteDirectory(fakeUserHome);
            if (!fakeUserHome.exists()) {
                log.debug("deleted whole directory {}", fakeUserHome);
            } else {
                log.info("did not delete directory '{}'", fakeUserHome);
            }
        }
        return this;
    }

    protected EventSpyAbstractTest pushConfig(Properties propertiesToBeTested) throws IOException {
        // The stream truncates any earlier application.conf; it fails with FileNotFoundException
        // unless pushFakeUserHome has created the directory.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(fakeShakuntalaConf), Charsets.UTF_8)) {
            // Properties.store writes a date comment line, then every property whole, escaped as
            // Properties.load reads it.
            propertiesToBeTested.store(writer, null);
            writer.flush();
        }
        return this;
    }

    public EventSpyAbstractTest pushConfig(String applicationConfToBeTested) throws IOException {
        return fromResourcesToFileSystem(applicationConfToBeTested, fakeShakuntalaConf);
    }
    
    public EventSpyAbstractTest pushSettings(String settings) throws IOException {
        return fromResourcesToFileSystem(settings, fakeSettingsXml);
    }
    
    
    /**
     * A name without a leading slash resolves relative to this class's package. The text is copied
     * in chunks of up to 1024 characters until read returns -1, and the target file is
     * overwritten.
     */
    private EventSpyAbstractTest fromResourcesToFileSystem(String in, File out) throws FileNotFoundException, IOException {
        try (Reader reader = new InputStreamReader(EventSpyAbstractTest.class.getResourceAsStream(in), Charsets.UTF_8);
                Writer writer = new OutputStreamWriter(new FileOutputStream(out), Charsets.UTF_8)) {
            char[] buffer = new char[1024];
            int n = 0;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            writer.flush();
        }
        return this;
    }

    
    /**
     * random string generator
     */
    protected static class RandomString {

        /**
         * Holds the 36 characters 0 to 9 and A to Z that nextString draws from.
         */
        private static final char[] symbols = new char[36];

        static {
            for (int idx = 0; idx < 10; ++idx)
                symbols[idx] = (char) ('0' + idx);
            // Offsetting by 10 maps index 10 to 'A' and index 35 to 'Z'.
            for (int idx = 10; idx < 36; ++idx)
                symbols[idx] = (char) ('A' + idx - 10);
        }

        private final Random random;

        /**
         * Reused on every call; each call builds a fresh String from it.
         */
        private final char[] buf;

        public RandomString(int length) {
            if (length < 1)
                throw new IllegalArgumentException("length < 1: " + length);
            random = new Random();
            buf = new char[length];
            // Seeded from the current milliseconds, so two instances created in the same
            // millisecond yield identical strings.
            random.setSeed((new Date()).getTime());
        }

        public String nextString() {
            for (int idx = 0; idx < buf.length; ++idx)
                buf[idx] = symbols[random.nextInt(symbols.length)];
            return new String(buf);
        }
    }
    
    public void testMetadataFor(String[] classNames) throws Exception {

        String msg = 
                "{\n"
                +"    mvn org.eclipse.sisu:sisu-maven-plugin:0.3.3:main-index\n"
                +"    (for a quick fix, run the line above)\n"
                +"}"
                ;
        
        // Takes the first Sisu index on the classpath; the next assertion requires that its URL
        // contains shakuntala, so an index from another jar fails the test.
        URL url = EventSpyAbstractTest.class.getResource("/META-INF/sisu/javax.inject.Named");
        Assert.assertNotNull(msg, url);
        Assert.assertThat(msg, url.toString(), Matchers.containsString("shakuntala"));

        InputStream     is    = null;
        Scanner         scanner = null;
        try {
            is = url.openStream();
            scanner = new Scanner(is, Charsets.UTF_8.name());
            // The \A delimiter matches only at input start, so next returns the whole stream as
            // one token.
            String metadata = scanner.useDelimiter("\\A").next();
        
            for (String className : classNames) {            
                // This is a substring test, so a name also passes when it appears inside a longer
                // listed name.
                Assert.assertThat(msg, metadata, Matchers.containsString(className));
            }

        } finally {
            if (is != null) is.close();
            if (scanner != null) scanner.close();
        }
    }    
}
