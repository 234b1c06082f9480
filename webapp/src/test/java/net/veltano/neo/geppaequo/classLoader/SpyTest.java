/*
 * Runs Spy's main in a separate java process on the test's class path, then checks that the output
 * names the application class loader and some classes it loaded.
 */
package net.veltano.neo.geppaequo.classLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SpyTest {

    /** Runs Spy's main as the README does, in a JVM of its own. */
    @Test
    public void listsTheClassesItsClassLoaderLoaded() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // --add-opens lets unnamed-module code reach java.lang by reflection. Stderr is merged
        // into stdout, so the captured text holds everything the process printed.
        Process process = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), Spy.class.getName()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The whole output is the assertion message, so a nonzero exit code shows what the process
        // printed.
        assertEquals(output, 0, process.waitFor());
        assertTrue(output, output.contains("Classloader: jdk.internal.loader.ClassLoaders.AppClassLoader"));
        assertTrue(output, output.contains("Loaded: class " + Spy.class.getName()));
        assertTrue(output, output.contains("Loaded: class org.slf4j.LoggerFactory"));
    }
}
