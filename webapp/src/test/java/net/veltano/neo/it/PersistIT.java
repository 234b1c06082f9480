/*
 * Checks the buildhub persistence API, which moves stored builds into a database and lists them as
 * history. Builds are made through BuildhubIT's build and event helpers, and BuildhubIT.stored
 * gives the path of a build's stored document, which must disappear once the build is archived.
 * Archiving runs either for all stored builds at once or for one id, and history() reads the
 * resulting list as JSON. Artifact ids differ per test, and each build gets its own UUID.
 */
package net.veltano.neo.it;

import static net.veltano.neo.it.BuildhubIT.build;
import static net.veltano.neo.it.BuildhubIT.event;
import static net.veltano.neo.it.BuildhubIT.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

public class PersistIT {

    static final String API = "/api/buildhub-persist/v1";

    static UUID mavenBuild(String artifactId) throws Exception {
        // Six events give group, artifact, version, host, goals and result; the history checks
        // expect these to become the gav, host, goals and status fields.
        return build(event("groupId", "net.example", "info"), event("artifactId", artifactId, "info"),
                event("version", "1.0", "info"), event("hostName", "box", "info"), event("goals", "install", "info"),
                event("result", "true", null));
    }

    static String history() throws Exception {
        Neo.Reply history = Neo.get(API + "/history");
        // Asserting here makes every caller fail on a refused history read, not on a missing id.
        assertEquals(200, history.status);
        return history.body;
    }

    @Test
    public void archiveMovesEveryStoredBuildIntoTheDatabase() throws Exception {
        UUID a = mavenBuild("a");
        UUID b = mavenBuild("b");
        assertEquals(204, Neo.call("POST", API + "/archive", null, null).status);
        String history = history();
        for (UUID id : new UUID[] { a, b }) {
            // Each archived build's stored document must be gone.
            assertFalse(Files.exists(stored(id)));
        }
        // The gav joins group, artifact and version with colons, and a result of "true" shows as
        // status "success"; times, duration and week are only checked to be numbers.
        assertTrue(history, history.matches(".*\\{\"id\":\"" + a + "\",\"gav\":\"net.example:a:1.0\",\"goals\":\"install\",\"host\":\"box\","
                + "\"duration\":\\d+,\"start\":\\d+,\"end\":\\d+,\"status\":\"success\",\"week\":\\d+\\}.*"));
        assertTrue(history, history.contains("\"id\":\"" + b + "\",\"gav\":\"net.example:b:1.0\""));
    }

    @Test
    public void archiveSkipsADocumentThatIsNoBuild() throws Exception {
        String stray = "/api/serioulizer/v1/document/hub/" + UUID.randomUUID() + ".txt";
        // A plain-text document under the same hub folder that is not a build, put there before
        // the archive runs.
        assertEquals(204, Neo.call("PUT", stray, "text/plain", "note".getBytes(StandardCharsets.UTF_8)).status);
        try {
            UUID a = mavenBuild("beside");
            // The archive must still succeed and move the real build beside the stray document.
            assertEquals(204, Neo.call("POST", API + "/archive", null, null).status);
            assertFalse(Files.exists(stored(a)));
            assertTrue(history().contains("\"id\":\"" + a + "\""));
        } finally {
            // The stray document is removed even when an assertion fails, so later archives do not
            // meet it.
            Neo.call("DELETE", stray, null, null);
        }
    }

    @Test
    public void storeArchivesOneBuildAndRefusesAnUnknownOne() throws Exception {
        UUID one = mavenBuild("one");
        UUID other = mavenBuild("other");
        assertEquals(204, Neo.call("POST", API + "/store/" + one, null, null).status);
        assertFalse(Files.exists(stored(one)));
        // Storing one id leaves other stored builds where they are and out of the history.
        assertTrue(Files.exists(stored(other)));
        String history = history();
        assertTrue(history.contains("\"id\":\"" + one + "\""));
        assertFalse(history.contains("\"id\":\"" + other + "\""));

        UUID unknown = UUID.randomUUID();
        // An id with no stored build is refused with 500 and adds nothing to the history.
        assertEquals(500, Neo.call("POST", API + "/store/" + unknown, null, null).status);
        assertFalse(history().contains(unknown.toString()));
    }

    @Test
    public void historyIsKeptInTheDatabaseFile() throws Exception {
        UUID id = mavenBuild("kept");
        assertEquals(204, Neo.call("POST", API + "/store/" + id, null, null).status);
        assertTrue(history().contains("\"id\":\"" + id + "\""));
        // the local unit's H2 file in the server's user home, which a restart reads again
        assertTrue(Files.size(Neo.home().resolve(".buildhub/buildhub.mv.db")) > 0);
    }
}
