/*
 * Checks the fake-home helpers of the base test. The first test expects a pushed fake home to
 * redirect user.home and to hold the pushed config and settings, and popping to restore the real
 * home and delete the fake one. The second expects pushed Properties to reload unchanged from the
 * fake config file.
 */
package net.veltano.neo.shakuntala.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import net.veltano.neo.shakuntala.EventSpyAbstractTest;

import org.junit.Test;

public class ExampleSpyTest extends EventSpyAbstractTest {

    /**
     * Joins the parts with Paths.get and decodes the whole file as UTF-8, so read(home, ".m2",
     * "settings.xml") reads home/.m2/settings.xml.
     */
    private static String read(String first, String... more) throws Exception {
        return new String(Files.readAllBytes(Paths.get(first, more)), StandardCharsets.UTF_8);
    }

    @Test
    public void fakeUserHomeWithConfigAndSettings() throws Exception {
        // Taken before any push, so the last assertions can check that user.home returns to this
        // value.
        String realHome = System.getProperty("user.home");
        pushFakeUserHome().pushConfig("/example/application.conf").pushSettings("/example/settings.xml").log();
        try {
            String home = System.getProperty("user.home");
            assertEquals(fakeUserHome.getCanonicalPath(), home);
            assertTrue(read(home, ".shakuntala", "application.conf").contains("shakuntala.answer = 42"));
            assertTrue(read(home, ".m2", "settings.xml").contains("<offline>true</offline>"));
            testMetadataFor(new String[] { ExampleSpy.class.getName() });
        } finally {
            // Sits in finally so the real home comes back even when an assertion above fails.
            popTrueUserHome();
        }
        assertEquals(realHome, System.getProperty("user.home"));
        // Checked only after the pop: the fake home must be gone by then.
        assertFalse(fakeUserHome.exists());
    }

    @Test
    public void pushedPropertiesAreWrittenWhole() throws Exception {
        Properties pushed = new Properties();
        // This value is longer than forty characters, so the test shows that a long value survives
        // the write and reload unsplit.
        pushed.setProperty("shakuntala.greeting", "a value of more than forty characters, kept whole");
        pushFakeUserHome();
        pushConfig(pushed);
        try {
            Properties read = new Properties();
            try (Reader reader = Files.newBufferedReader(fakeShakuntalaConf.toPath(), StandardCharsets.UTF_8)) {
                read.load(reader);
            }
            // Properties.equals compares every entry, so a lost, added or changed key fails the
            // test.
            assertEquals(pushed, read);
        } finally {
            popTrueUserHome();
        }
    }
}
