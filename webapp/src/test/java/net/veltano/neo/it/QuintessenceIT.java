package net.veltano.neo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two file:// Maven repositories made here; the server is pointed at them by the user settings. */
public class QuintessenceIT {

    private static final Path REPOS = Paths.get("target/quintessence-repos").toAbsolutePath();
    private static final Path USER = Neo.home().resolve(".quintessence/application.conf");
    private static final String LIB = "/net/example/quint/lib/";
    /**
     * The timestamped file name of the 1.4-SNAPSHOT build, also written in that version's own
     * metadata.
     */
    private static final String SNAPSHOT = "1.4-20261217.101010-3";

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Metadata listing the versions, the last as latest and the last release, and an empty jar for each. */
    private static void repository(String id, String lastUpdated, String... versions) throws Exception {
        StringBuilder list = new StringBuilder();
        String release = "";
        for (String v : versions) {
            list.append("<version>").append(v).append("</version>");
            // The release is the last version not ending in SNAPSHOT: for 1.1, 1.3, 1.4-SNAPSHOT
            // it is 1.3, while latest is 1.4-SNAPSHOT.
            release = v.endsWith("SNAPSHOT") ? release : v;
            // A snapshot's jar is named after its timestamped build, so 1.4-SNAPSHOT gets
            // lib-1.4-20261217.101010-3.jar.
            String file = v.endsWith("SNAPSHOT") ? SNAPSHOT : v;
            write(REPOS.resolve(id + LIB + v + "/lib-" + file + ".jar"), "");
        }
        write(REPOS.resolve(id + LIB + "maven-metadata.xml"), "<metadata><groupId>net.example.quint</groupId>"
                + "<artifactId>lib</artifactId><versioning><latest>" + versions[versions.length - 1] + "</latest><release>" + release
                + "</release><versions>" + list + "</versions><lastUpdated>" + lastUpdated + "</lastUpdated></versioning></metadata>");
    }

    private static void reload() throws Exception {
        try (JMXConnector connector = Neo.jmx()) {
            connector.getMBeanServerConnection().invoke(new ObjectName("quintessence:name=config"), "Configuration.reload", null, null);
        }
    }

    @BeforeClass
    public static void repositories() throws Exception {
        repository("one", "20261216000000", "1.0", "1.2", "2.0");
        repository("two", "20261217101010", "1.1", "1.3", "1.4-SNAPSHOT");
        // The snapshot folder's own metadata maps 1.4-SNAPSHOT to the timestamped jar value
        // written above.
        write(REPOS.resolve("two" + LIB + "1.4-SNAPSHOT/maven-metadata.xml"), "<metadata><groupId>net.example.quint</groupId>"
                + "<artifactId>lib</artifactId><version>1.4-SNAPSHOT</version><versioning><snapshot>"
                + "<timestamp>20261217.101010</timestamp><buildNumber>3</buildNumber></snapshot>"
                + "<lastUpdated>20261217101010</lastUpdated><snapshotVersions><snapshotVersion><extension>jar</extension>"
                + "<value>" + SNAPSHOT + "</value><updated>20261217101010</updated></snapshotVersion></snapshotVersions>"
                + "</versioning></metadata>");
        // Each entry reads id::default::URI, with absolute file URIs so the server can reach the
        // folders wherever it runs.
        write(USER, "quintessence.repositories = [\"one::default::" + REPOS.resolve("one").toUri()
                + "\", \"two::default::" + REPOS.resolve("two").toUri() + "\"]\n");
        // The reload makes the server use the repositories written above before any test runs.
        reload();
    }

    @AfterClass
    public static void settings() throws Exception {
        // a missing user file keeps the last one loaded: empty it first
        write(USER, "");
        reload();
        Files.delete(USER);
    }

    /** The download address must name a file of the repository. */
    private static void located(Neo.Reply reply, String version, String file) throws Exception {
        assertEquals(reply.body, 200, reply.status);
        assertTrue(reply.body, reply.body.contains("\"version\":\"" + version + "\""));
        String location = reply.connection.getHeaderField("Location");
        // The Location must end with the repository-relative path of the expected jar.
        assertTrue(location, location.endsWith(file));
        // Location is a file URI here, so Paths.get can open it and check the jar exists.
        assertTrue(location, Files.exists(Paths.get(URI.create(location))));
    }

    @Test
    public void ping() throws Exception {
        assertEquals("aether-api is here", Neo.get("/api/quintessence/v1").body);
    }

    @Test
    public void legacyGivesTheNewestVersionAcrossTheChosenRepositories() throws Exception {
        String both = "/api/quintessence/v1/legacy?r=one&r=two&g=net.example.quint&a=lib&e=jar&v=";
        // %5B and %5D are the square brackets of a range; within [1.0,1.3] one has 1.0 and 1.2 and
        // two has 1.1 and 1.3, so the newest is 1.3 from two.
        located(Neo.get(both + "%5B1.0,1.3%5D"), "1.3", "two" + LIB + "1.3/lib-1.3.jar");
        // 2.0 is excluded by the closing parenthesis, so the snapshot is the newest match and
        // resolves to its timestamped version.
        located(Neo.get(both + "%5B1.4-SNAPSHOT,2.0)"), SNAPSHOT, "two" + LIB + "1.4-SNAPSHOT/lib-" + SNAPSHOT + ".jar");
        // A bare version is refused with 422 on this route.
        assertEquals(422, Neo.get(both + "1.0").status);
        // No version lies in [3.0,4.0), which gives 404.
        assertEquals(404, Neo.get(both + "%5B3.0,4.0)").status);
    }

    /** Not ranges: the metadata of the repositories name the version, the newest metadata winning. */
    @Test
    public void legacyResolvesSnapshotsAndKeywords() throws Exception {
        String both = "/api/quintessence/v1/legacy?r=one&r=two&g=net.example.quint&a=lib&e=jar&v=";
        located(Neo.get(both + "1.4-SNAPSHOT"), SNAPSHOT, "two" + LIB + "1.4-SNAPSHOT/lib-" + SNAPSHOT + ".jar");
        // LATEST takes two's metadata, the one with the later lastUpdated, whose latest is the
        // snapshot.
        located(Neo.get(both + "LATEST"), SNAPSHOT, "two" + LIB + "1.4-SNAPSHOT/lib-" + SNAPSHOT + ".jar");
        // RELEASE also follows two's newer metadata and gives 1.3, though one holds 2.0.
        located(Neo.get(both + "RELEASE"), "1.3", "two" + LIB + "1.3/lib-1.3.jar");
        // A snapshot no repository holds gives 404.
        assertEquals(404, Neo.get(both + "9.9-SNAPSHOT").status);
    }

    @Test
    public void perRepositoryRouteAsksThatRepositoryOnly() throws Exception {
        // Asked of one alone, the same range gives 1.2, the newest there.
        located(Neo.get("/api/quintessence/v1/repositories/one/groups/net.example.quint/artifacts/lib/versions/%5B1.0,1.3%5D/extensions/jar"),
                "1.2", "one" + LIB + "1.2/lib-1.2.jar");
        // RELEASE from one alone is its own release, 2.0.
        located(Neo.get("/api/quintessence/v1/repositories/one/groups/net.example.quint/artifacts/lib/versions/RELEASE/extensions/jar"),
                "2.0", "one" + LIB + "2.0/lib-2.0.jar");
    }
}
