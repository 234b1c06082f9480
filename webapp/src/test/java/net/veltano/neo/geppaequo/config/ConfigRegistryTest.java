/*
 * Writes BattementConfig's class file alone into a temporary jar and loads that class from the jar
 * through a child-first loader. With that loader set as the thread's context class loader, the
 * test scans the class's package. It then checks that the config registered under "battement" is
 * the jar's copy of the class and has no build time.
 */
package net.veltano.neo.geppaequo.config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

import net.veltano.neo.battement.config.BattementConfig;

public class ConfigRegistryTest {

    /** A config class loaded from a jar that has no manifest is registered, with no build time. */
    @Test
    public void configFromAJarWithoutManifest() throws Exception {
        // Resource path of the class: each dot of the binary name becomes a slash and ".class" is
        // appended.
        String entry = BattementConfig.class.getName().replace('.', '/') + ".class";
        Path jar = Files.createTempFile("config", ".jar");
        jar.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out);
                InputStream in = BattementConfig.class.getResourceAsStream("/" + entry)) {
            String folder = "";
            // Writes one directory entry per package level, each the growing prefix, for example
            // "a/" and then "a/b/", before the class entry.
            for (String name : entry.substring(0, entry.lastIndexOf('/')).split("/")) {
                zip.putNextEntry(new ZipEntry(folder += name + "/"));
            }
            zip.putNextEntry(new ZipEntry(entry));
            in.transferTo(zip);
        }
        // the jar's copy of the class (and of its .class file) first, everything else from the test's class path
        ClassLoader jarred = new URLClassLoader(new URL[] { jar.toUri().toURL() }, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // If the class is already loaded it is returned. Only BattementConfig is defined
                // from the jar; every other name goes to the usual parent delegation.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && name.equals(BattementConfig.class.getName())) {
                        c = findClass(name);
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
            @Override
            public URL getResource(String name) {
                // findResource searches this loader's jar only, and a null result falls back to
                // the parent's lookup.
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // The jar loader is set only around the scan and restored in finally, so a failing scan
        // does not leave it on the thread.
        Thread.currentThread().setContextClassLoader(jarred);
        try {
            ConfigRegistry.CONFIG_REGISTRY.scanConfigs(new String[] { BattementConfig.class.getPackage().getName() });
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
        AbstractConfig config = ConfigRegistry.CONFIG_REGISTRY.getConfig("battement");
        assertNotNull(config);
        // assertSame shows the instance's class was defined by the jar loader, not taken from the
        // test's class path.
        assertSame(jarred, config.getClass().getClassLoader());
        assertNull(config.getBuildTime());
    }
}
