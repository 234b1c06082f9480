/*
 * Points the java.io.tmpdir system property at a classpath directory for one JUnit test class,
 * then restores the prior value. The static initializer finds that directory from a placeholder
 * resource and saves the current property. The @BeforeClass hook sets the property and the
 * @AfterClass hook restores it, each only when both saved values are non-null.
 */
package net.veltano.neo.geppaequo.testutils;

import java.net.URL;
import java.net.URLDecoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTestWithTmpJavaIOTmpDir {
    
    private final static Logger log = LoggerFactory.getLogger(AbstractTestWithTmpJavaIOTmpDir.class);
    
    protected final static String trueJavaIOTmpdir;
    protected final static String javaIOTmpdir;
    
    static {
        String tmpJavaIOTmpdir = null;
        String tmpTrueJavaIOTmpdir = null;
        String where = "/java.io.tmpdir/placeholderDoNotRemoveMe.txt";
        try {
            URL resource = AbstractTestWithTmpJavaIOTmpDir.class.getResource(where);
            String path = resource.getPath();
            String placeholderPath = URLDecoder.decode(path, "UTF-8");
            // Keeps the trailing slash: the decoded path
            // "/x/java.io.tmpdir/placeholderDoNotRemoveMe.txt" gives "/x/java.io.tmpdir/".
            tmpJavaIOTmpdir = placeholderPath.substring(0, placeholderPath.lastIndexOf('/') + 1);
            tmpTrueJavaIOTmpdir = System.getProperty("java.io.tmpdir");
        } catch (Exception e) {
            log.error("error trying to temporarily set java.io.tmpdir" +
                    " to resource at classpath "+AbstractTestWithTmpJavaIOTmpDir.class.getSimpleName()+" -> " + where, e);
            throw new RuntimeException(e);
        } finally {
            // The finally block gives both final fields their single assignment on every path,
            // including when the try throws.
            javaIOTmpdir      = tmpJavaIOTmpdir;
            trueJavaIOTmpdir  = tmpTrueJavaIOTmpdir;
        }
    }
    
    @BeforeClass
    public static void before() {
        if (javaIOTmpdir != null && trueJavaIOTmpdir != null) {
            log.info("about to set java.io.tmpdir to: {}", javaIOTmpdir);
            System.setProperty("java.io.tmpdir", javaIOTmpdir);
        }
    }
    
    @AfterClass
    public static void after() {
        if (javaIOTmpdir != null && trueJavaIOTmpdir != null) {
            log.info("about to restore java.io.tmpdir to original value: {}", trueJavaIOTmpdir);
            System.setProperty("java.io.tmpdir", trueJavaIOTmpdir);
        }
    }
}
