/*
 * Checks over JMX the configuration MBean registered as geppaequo:name=config. A user file under
 * the home folder and an application file under the store are layered over the built-in values,
 * Configuration.reload rereads them, and attribute writes stay in memory until
 * Configuration.Application.save writes them to the application file. Each test opens its own
 * connector from Neo.jmx and closes it with try-with-resources. check removes both files and
 * restores the default title before it tries the save-without-location case on the battement
 * MBean.
 */
package net.veltano.neo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.Test;

public class ConfigJmxIT {

    /**
     * Creates the .geppaequo folder first, since Files.write fails when the parent folder is
     * missing; an existing file is overwritten.
     */
    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void userAndApplicationFilesOverrideSystemAndChangesAreSaved() throws Exception {
        try (JMXConnector connector = Neo.jmx()) {
            check(connector.getMBeanServerConnection());
        }
    }

    @Test
    public void keyPasswordsAreNotExported() throws Exception {
        try (JMXConnector connector = Neo.jmx()) {
            // Walks every attribute the MBean exposes and uses the attribute name as the failure
            // message, so a failing run names the attribute that ends in Pwd.
            for (MBeanAttributeInfo a : connector.getMBeanServerConnection().getMBeanInfo(new ObjectName("geppaequo:name=config")).getAttributes()) {
                assertFalse(a.getName(), a.getName().endsWith("Pwd"));
            }
        }
    }

    private static void check(MBeanServerConnection jmx) throws Exception {
        ObjectName battement = new ObjectName("battement:name=config");
        ObjectName geppaequo = new ObjectName("geppaequo:name=config");
        Path user = Neo.home().resolve(".geppaequo/application.conf");
        Path application = Neo.store().resolve(".geppaequo/application.conf");
        try {
            // The user file sets two keys, so the next step can show that the application file
            // replaces only the key it sets.
            write(user, "geppaequo.title = from-user\ngeppaequo.gitURL = user-git\n");
            jmx.invoke(geppaequo, "Configuration.reload", null, null);
            assertEquals("from-user", jmx.getAttribute(geppaequo, "Title"));

            // After this reload Title comes from the application file while GitURL still comes
            // from the user file, so the layers are merged key by key rather than swapped whole.
            write(application, "geppaequo.title = from-application\n");
            jmx.invoke(geppaequo, "Configuration.reload", null, null);
            assertEquals("from-application", jmx.getAttribute(geppaequo, "Title"));
            assertEquals("user-git", jmx.getAttribute(geppaequo, "GitURL"));

            // a change is dropped by reload() unless saved
            jmx.setAttribute(geppaequo, new Attribute("Title", "changed"));
            assertEquals("changed", jmx.getAttribute(geppaequo, "Title"));
            jmx.invoke(geppaequo, "Configuration.reload", null, null);
            assertEquals("from-application", jmx.getAttribute(geppaequo, "Title"));

            jmx.setAttribute(geppaequo, new Attribute("Title", "saved"));
            // save returns a text naming the file it wrote. The checks look for the application
            // file's name in that text and for the new title in the file, then a reload shows the
            // saved value is now what loads.
            String saved = (String) jmx.invoke(geppaequo, "Configuration.Application.save", null, null);
            assertTrue(saved, saved.contains(application.getFileName().toString()));
            assertTrue(new String(Files.readAllBytes(application), StandardCharsets.UTF_8).contains("saved"));
            jmx.invoke(geppaequo, "Configuration.reload", null, null);
            assertEquals("saved", jmx.getAttribute(geppaequo, "Title"));
        } finally {
            // a missing user file keeps the last one loaded: empty it first
            write(user, "");
            jmx.invoke(geppaequo, "Configuration.reload", null, null);
            Files.deleteIfExists(user);
            Files.deleteIfExists(application);
            // This second reload runs after both files are deleted and restores the built-in
            // values, which the assertion below expects to give the title neo.
            jmx.invoke(geppaequo, "Configuration.reload", null, null);
        }
        assertEquals("neo", jmx.getAttribute(geppaequo, "Title"));
        // with no application file, there is nowhere to save
        try {
            // Called on the battement MBean, not geppaequo. The server's failure reaches the
            // client as an MBeanException, and its cause carries the message.
            jmx.invoke(battement, "Configuration.Application.save", null, null);
            throw new AssertionError("saved with no location");
        } catch (javax.management.MBeanException expected) {
            assertTrue(expected.getCause().getMessage().contains("nowhere to save"));
        }
    }
}
