/*
 * Drives cleaning runs on two dags, jdemo and tdemo, copied from the demo and other resources. A
 * cleaner properties file binds each dag to a stub server started as a separate Java process.
 * Setup runs in order: start the stubs on free ports, store the dags and cleaner files through the
 * document REST, then reload dagr. Tests start runs with a PUT on a bus path, which answers 202 at
 * once, and then poll the state with await until the run reports back.
 */
package net.veltano.neo.it;

import static net.veltano.neo.it.DagrIT.API;
import static net.veltano.neo.it.DagrIT.resource;
import static net.veltano.neo.it.DagrIT.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Cleaning runs of dag "jdemo" (Jenkins stand-in) and "tdemo" (Travis stand-in), as the stand-ins report back. */
public class DagrCleaningIT {

    /**
     * Bus bases for the two dags. A bus such as JOB or RELEASE is appended, then nodes, states or
     * events.
     */
    static final String J = API + "jdemo/buses/", T = API + "tdemo/buses/";
    static Process jenkins, travis;
    /**
     * Kept so that a test can ask the jenkins stub directly for the build it recorded.
     */
    static int jenkinsPort;

    @BeforeClass
    public static void startStandInsAndStoreDags() throws Exception {
        jenkinsPort = freePort();
        int travisPort = freePort();
        jenkins = standIn("Jenkins", jenkinsPort, "s3cret");
        // Only the travis stub is given neo's notifications URL, so it reports results by posting
        // there. The jenkins cleaner gives its callback host in its own properties instead.
        travis = standIn("Travis", travisPort, "t0ken", Neo.URL + "/api/dagr/travis/notifications");
        // The replace renames the dag id inside the JSON, so these copies do not clash with the
        // demo and other dags that DagrIT stores.
        store("jdemo.json", resource("demo.json").replace("\"demo\"", "\"jdemo\""));
        store("tdemo.json", resource("other.json").replace("\"other\"", "\"tdemo\""));
        // params carries a duration of 300, which sendsTheDurationOfACleanNodeToGarance later uses
        // as the lower bound for the recorded mean.
        store("jdemo.cleaner.properties", "type=jenkins\nname=jenkins\nurl=http://localhost:" + jenkinsPort
                + "\ntoken=s3cret\ncallbackHost=localhost\nparams=[{\"duration\":\"300\"}]\n");
        store("tdemo.cleaner.properties", "type=travis\nname=travis\nurl=http://localhost:" + travisPort + "\ntoken=t0ken\n");
        // The reload must answer 200 before any test runs, so that the stored dags and cleaners
        // are in effect.
        assertEquals(200, DagrIT.post(API + "reload", null).status);
    }

    @AfterClass
    public static void stopStandIns() {
        jenkins.destroy();
        travis.destroy();
    }

    /**
     * Binding port 0 lets the system pick an unused port. The socket is closed before returning so
     * that the stub can bind the port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Launches the stub's single-file source with the current JDK and passes args as strings (a
     * port, a token, a URL). Output and errors both go to target/<name>.log, which is polled every
     * 200 ms, up to 100 times, for the stub's startup line. The process is returned even if that
     * line never appears.
     */
    static Process standIn(String name, Object... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "../stubs/" + name + ".java"));
        for (Object arg : args) {
            command.add(arg.toString());
        }
        Path log = Paths.get("target", name + ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(log)).contains("stand-in on"); i++) {
            Thread.sleep(200);
        }
        return process;
    }

    /**
     * Polls GET path every 100 ms, up to 100 times, until the body equals expected. If it never
     * does, assertEquals fails with the path as message and shows the last body seen.
     */
    static void await(String path, String expected) throws Exception {
        String body = null;
        for (int i = 0; i < 100 && !expected.equals(body = Neo.get(path).body); i++) {
            Thread.sleep(100);
        }
        assertEquals(path, expected, body);
    }

    static int put(String path, String body) throws IOException {
        return Neo.call("PUT", path, "text/plain", body.getBytes(StandardCharsets.UTF_8)).status;
    }

    @Test
    public void runsTheWholeDagAndASubDagAlongTheGraphAndCancels() throws Exception {
        // Cleans the whole JOB bus. The 202 only means the run was accepted, so await waits first
        // for RUNNING and then for DONE.
        assertEquals(202, put(J + "JOB", ""));
        await(J + "JOB", "RUNNING");
        await(J + "JOB", "DONE");
        String journal = Neo.get(J + "JOB/journal").body;
        // The journal order follows the graph: parent is cleaned before core is ordered, and api
        // is cleaned before web is ordered.
        assertTrue(journal.indexOf("CLEAN_OK parent") < journal.indexOf("CLEAN_ORDER_OK core"));
        assertTrue(journal.indexOf("CLEAN_OK api") < journal.indexOf("CLEAN_ORDER_OK web") && journal.contains("run DONE"));
        // Registers the sub-dag of api and web and runs it on the RELEASE bus. The DELETE then
        // cancels that run and leaves the bus CANCELLED.
        String sub = DagrIT.post(API + "jdemo/subs/", "[\"api\",\"web\"]").body;
        assertEquals(202, put(J + "RELEASE/subs/" + sub, ""));
        assertTrue(Neo.call("DELETE", J + "RELEASE", null, null).body.contains("cleaning cancelled"));
        assertEquals("CANCELLED", Neo.get(J + "RELEASE").body);
    }

    @Test
    public void cleansOneNodeAndFollowsItsStatesAndEvents() throws Exception {
        // skipRelease=true shows up in the stub's last build of core as an empty releaseVersion,
        // next to the events URL that the stub calls back on.
        assertEquals(202, put(J + "RELEASE/nodes/core?skipRelease=true", ""));
        await(J + "RELEASE/nodes/core/states/", "\"CLEANED\"");
        try (java.io.InputStream build = new java.net.URL("http://localhost:" + jenkinsPort + "/job/core/lastBuild/api/json").openStream()) {
            String json = new String(build.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(json, json.contains("\"releaseVersion\":\"\"") && json.contains("/buses/RELEASE/nodes/core/events/"));
        }
        // Setting a state the node already has answers 304 instead of 200.
        assertEquals(200, put(J + "JOB/nodes/web/states/DIRTY", ""));
        assertEquals(304, put(J + "JOB/nodes/web/states/DIRTY", ""));
        // Each event posted for web moves it to the paired state; for example, CLEAN_ERROR gives
        // FAIL. The states are checked after each event, in this order.
        for (String[] step : new String[][] { { "CLEAN_STARTED", "BEING_CLEANED" }, { "CLEAN_ERROR", "FAIL" },
                { "CLEAN_ABORTED", "ABORTED" }, { "CLEAN_OK", "CLEANED" } }) {
            assertEquals(200, put(J + "JOB/nodes/web/events/" + step[0], "42"));
            assertEquals("\"" + step[1] + "\"", Neo.get(J + "JOB/nodes/web/states/").body);
        }
        // Cleans the same node through tdemo's travis cleaner, whose start is journaled with the
        // notifications path it reports to.
        assertEquals(202, put(T + "JOB/nodes/core", ""));
        await(T + "JOB/nodes/core/states/", "\"CLEANED\"");
        assertTrue(Neo.get(T + "JOB/journal").body.contains("CLEAN_STARTED core (/neo/api/dagr/travis/notifications)"));
    }

    @Test
    public void streamsTheBusToASocketThatSetsStates() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The listener keeps a copy of each text frame and requests the next one; without
        // request(1) the socket would deliver no further messages.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(Neo.URL.replace("http", "ws") + "/patata/jdemo/patati/JOB"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).join();
        // Gives the socket time to subscribe before the run starts, so that the first state
        // changes are not missed.
        Thread.sleep(1000);
        assertEquals(202, put(J + "JOB/nodes/parent", ""));
        // (?s) lets .* span line breaks in the joined messages. The pattern needs parent's three
        // states to appear in this order.
        String stream = "(?s).*\"id\":\"parent\".*\"state\":\"CLEANING_ORDERED\".*\"state\":\"BEING_CLEANED\".*\"state\":\"CLEANED\".*";
        for (int i = 0; i < 100 && !messages.toString().matches(stream); i++) {
            Thread.sleep(100);
        }
        assertTrue(messages.toString(), messages.toString().matches(stream));
        // A message sent on the socket sets the node's state, here to UNCLEANABLE, which await
        // then reads back through REST.
        socket.sendText("{\"scope\":\"JOB\",\"nodeCleaner\":{\"node\":{\"id\":\"parent\",\"name\":\"parent\"},\"state\":\"UNCLEANABLE\"}}", true).join();
        await(J + "JOB/nodes/parent/states/", "\"UNCLEANABLE\"");
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    public void sendsTheDurationOfACleanNodeToGarance() throws Exception {
        assertEquals(202, put(J + "JOB/nodes/core", ""));
        await(J + "JOB/nodes/core/states/", "\"CLEANED\"");
        // The series id is the Base64 encoding of dag, bus and node joined by ::, here
        // jdemo::JOB::core.
        String series = Base64.getEncoder().encodeToString("jdemo::JOB::core".getBytes(StandardCharsets.UTF_8));
        Neo.Reply mean = Neo.get("/api/garance/v1/series/" + series + "/mean");
        assertEquals(200, mean.status);
        // Checked against the 300 that the jdemo cleaner passes as duration in its params.
        assertTrue(Long.parseLong(mean.body) >= 300);
    }

    @Test
    public void pushesMakeNodesDirtyAndTravisReportsResults() throws Exception {
        // A push to develop of repository example/api. The reply names each affected node as
        // dag/node, and jdemo's api node turns DIRTY.
        Neo.Reply push = Neo.call("POST", "/api/dagr/github", "application/json",
                "{\"ref\":\"refs/heads/develop\",\"repository\":{\"full_name\":\"example/api\"}}".getBytes());
        assertTrue(push.body.replaceAll("\\s", "").contains("\"jdemo/api\""));
        assertEquals("\"DIRTY\"", Neo.get(J + "JOB/nodes/api/states/").body);
        String payload = "{\"id\":7,\"status\":1,\"state\":\"failed\",\"branch\":\"master\",\"repository\":{\"name\":\"web\",\"owner_name\":\"sample\"}}";
        // The notification arrives as a form with a single payload field that holds the
        // URL-encoded JSON. Its failed state for repository web marks tdemo's web node FAIL.
        Neo.Reply notification = Neo.call("POST", "/api/dagr/travis/notifications", "application/x-www-form-urlencoded",
                ("payload=" + java.net.URLEncoder.encode(payload, StandardCharsets.UTF_8)).getBytes());
        assertEquals(204, notification.status);
        assertEquals("\"FAIL\"", Neo.get(T + "JOB/nodes/web/states/").body);
    }
}
