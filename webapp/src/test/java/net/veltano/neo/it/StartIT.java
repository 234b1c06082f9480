/*
 * Checks what the started WAR publishes: the configuration MBean of each listed module over JMX,
 * and the sections of the home page. Each module must export a config MBean whose name matches it
 * and whose system settings file sits at the module's path under META-INF/resources/wizardry. The
 * connector is closed by try-with-resources so the server can still stop.
 */
package net.veltano.neo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.Test;

public class StartIT {

    @Test
    public void everyConfigIsExportedWithItsSystemSettings() throws Exception {
        try (JMXConnector connector = Neo.jmx()) {
            check(connector.getMBeanServerConnection());
        }
    }

    private static void check(MBeanServerConnection jmx) throws Exception {
        // Each name is both the MBean domain and the settings folder checked below.
        for (String name : new String[] { "geppaequo", "chat", "runciter", "battement", "buildhub", "dagr", "garance", "parole", "quintessence" }) {
            ObjectName objectName = new ObjectName(name + ":name=config");
            assertEquals(name, jmx.getAttribute(objectName, "Metadata.Name"));
            // The system settings come from inside the WAR at wizardry/.<name>/application.conf.
            assertTrue(jmx.getAttribute(objectName, "Configuration.System.Location").toString()
                    .endsWith("/META-INF/resources/wizardry/." + name + "/application.conf"));
        }
        // The title is read from the geppaequo configuration.
        assertEquals("neo", jmx.getAttribute(new ObjectName("geppaequo:name=config"), "Title"));
    }

    @Test
    public void homePageShowsWhatModulesListenerPublishes() throws Exception {
        Neo.Reply home = Neo.get("/");
        assertEquals(200, home.status);
        for (String section : new String[] { "Modules", "Wizardry", "Lifebuoy", "Swaggers", "Libraries" }) {
            assertTrue(section, home.body.contains("<h2>" + section + "</h2>"));
        }
        // each library of WEB-INF/lib with its date
        assertTrue(home.body.matches("(?s).*<td>guava-20.0</td>.*<td>\\d{4}-\\d{2}-\\d{2}T[^<]+</td>.*"));
    }
}
