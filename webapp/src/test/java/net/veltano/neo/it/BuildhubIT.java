/*
 * Integration tests against a running WAR whose base URL comes from Neo, covering the build hub.
 * Websocket clients send JSON events to /hub/<id>, stored builds appear in the store as
 * hub/<id>.json next to a .properties file, and the tests check those files after REST, CLI, JMX
 * and scheduled cleanup actions. The helpers format events, connect clients, make stored builds
 * through the hub and run the client CLI in a separate JVM.
 */
package net.veltano.neo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.websocket.ClientEndpoint;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.junit.Test;

public class BuildhubIT {

    static final String API = "/api/buildhub/v1";

    /** A websocket client of the WAR that keeps what it receives. */
    @ClientEndpoint
    public static class Client implements AutoCloseable {
        /**
         * onMessage fills this from the websocket thread and await drains it from the test thread,
         * so a blocking queue passes the messages between them.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session;

        static Client connect(String path) throws Exception {
            Client c = new Client();
            // The ws URL is Neo.URL with its leading http replaced, so an https base becomes wss.
            c.session = ClientManager.createClient().connectToServer(c, URI.create(Neo.URL.replaceFirst("^http", "ws") + path));
            // the hub relays to a connection once Atmosphere has taken it in, a moment after the handshake
            Thread.sleep(200);
            return c;
        }

        @OnMessage
        public void onMessage(String message) {
            received.add(message);
        }

        void send(String text) throws Exception {
            session.getBasicRemote().sendText(text);
        }

        /** The first message received that contains part (others are skipped). */
        String await(String part) throws InterruptedException {
            // Each poll waits up to 10 seconds. If no message arrives in that time, poll returns
            // null, the loop ends and an AssertionError is thrown.
            for (String m; (m = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (m.contains(part)) {
                    return m;
                }
            }
            throw new AssertionError("no message with " + part);
        }

        @Override
        public void close() throws Exception {
            session.close();
        }
    }

    static String event(String key, String value, String level) {
        // A null level is written as a JSON null and not as a string. For example, event("result",
        // "true", null) gives {"key":"result","value":"true","level":null}. Key and value are
        // inserted unescaped.
        return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\",\"level\":" + (level == null ? "null" : "\"" + level + "\"") + "}";
    }

    static Path stored(UUID id) {
        return Neo.store().resolve("hub/" + id + ".json");
    }

    /** Makes a build through the hub: sends the events, then has it written on close. */
    static UUID build(String... events) throws Exception {
        UUID id = UUID.randomUUID();
        // The listener connects before the sender, so it is already there when the sender's events
        // are relayed.
        try (Client listener = Client.connect("/hub/" + id)) {
            try (Client c = Client.connect("/hub/" + id)) {
                for (String e : events) {
                    c.send(e);
                }
                // This writeOnClose message is one more event on top of those passed in, and the
                // wait loop below counts it.
                c.send(event("writeOnClose", "true", null));
                // The loop waits for events.length + 1 messages that contain a key, one per event
                // plus writeOnClose. Two events therefore mean three waits.
                for (int i = 0; i <= events.length; i++) {
                    listener.await("\"key\"");
                }
            }
            // By this point the inner try has closed the sender, so the listener waits for the
            // message that announces the write.
            listener.await("written");
        }
        assertTrue(Files.exists(stored(id)));
        return id;
    }

    static String cli(String... args) throws Exception {
        // Four fixed slots hold the java binary, -cp, the test's class path and the main class.
        // The CLI arguments are copied in from slot 4 on.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "net.veltano.neo.buildhub.cli.ClientCli";
        System.arraycopy(args, 0, command, 4, args.length);
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // All of stdout is read before waitFor, so a full pipe cannot stall the process. Stderr
        // goes straight to the test's own stderr.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // waitFor with a timeout returns false if the CLI is still running after 30 seconds.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return out;
    }

    @Test
    public void cliStartsAndStopsBuildsWhoseEventsReachEveryClient() throws Exception {
        String ws = Neo.URL.replaceFirst("^http", "ws");
        // The same flow runs once with level "info" and once with no level, so the assertions
        // below can compare what reaches the properties file.
        for (String level : new String[] { "info", null }) {
            // The start command prints the new build's id, which is parsed as a UUID.
            UUID id = UUID.fromString(cli("start", ws));
            try (Client a = Client.connect("/hub/" + id); Client b = Client.connect("/hub/" + id)) {
                a.send(event("groupId", "g", level));
                a.send(event("result", "true", null));
                assertTrue(b.await("groupId").contains("\"value\":\"g\""));
                a.await("result");
                cli("stop", id.toString(), ws);
                assertTrue(b.await("written").contains(id.toString()));
            }
            String properties = new String(Files.readAllBytes(Neo.store().resolve("hub/" + id + ".json.properties")), StandardCharsets.UTF_8);
            // Properties files escape a colon in a key as "\:", so this matches keys such as
            // buildhub:begin.
            assertTrue(properties, properties.contains("buildhub\\:begin=") && properties.contains("buildhub\\:end="));
            assertTrue(properties, properties.contains("buildhub\\:status=success"));
            // only an event with a level becomes a property
            assertEquals(level != null, properties.contains("groupId=g"));
            // Splitting on the quoted key and subtracting one counts how often it occurs, so the
            // stored JSON must hold exactly one groupId event.
            assertEquals(1, new String(Files.readAllBytes(stored(id)), StandardCharsets.UTF_8).split("\"groupId\"").length - 1);
        }
    }

    @Test
    public void restListsShowsReloadsAndDeletesBuilds() throws Exception {
        UUID id = build(event("groupId", "g", "info"), event("result", "false", null));
        // Ten days in milliseconds. The raw event below carries this timestamp in place of a
        // level, so the build is ten days old.
        long old = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
        UUID oldId = build("{\"key\":\"init\",\"value\":\"init\",\"timestamp\":" + old + "}");
        assertTrue(json(API + "/buildIds").contains(id.toString()));
        assertTrue(json(API + "/builds").contains("\"name\":\"" + id + "\""));
        assertTrue(html(API + "/builds").contains(id.toString()));
        assertTrue(html(API + "/builds/live").contains("_live_show_"));
        // The result event has value false, and the build is expected to report status danger.
        assertTrue(json(API + "/builds/" + id).contains("\"status\":\"danger\""));
        assertTrue(html(API + "/builds/" + id).contains("groupId"));
        assertEquals(404, Neo.get(API + "/builds/" + UUID.randomUUID()).status);
        assertTrue(json(API + "/builds/" + id + "/events").contains("\"groupId\""));

        // reload drops what is only in memory and reads the stored builds again
        UUID unwritten = UUID.randomUUID();
        try (Client c = Client.connect("/hub/" + unwritten)) {
            // writeOnClose false keeps this build in memory only, with no file in the store.
            c.send(event("writeOnClose", "false", null));
            c.await("writeOnClose");
        }
        // json asserts a 200, so this confirms the unwritten build is served before the reload.
        json(API + "/builds/" + unwritten);
        assertEquals(204, Neo.call("POST", API + "/reload", null, null).status);
        assertEquals(404, Neo.get(API + "/builds/" + unwritten).status);
        assertTrue(json(API + "/builds/" + id).matches(".*\"status\":\"danger\".*\"groupId\":\"g\".*"));

        // With keep=5 the ten-day-old build is removed and the fresh one is kept. The body is the
        // number of builds deleted, so it is at least one.
        Neo.Reply deleted = Neo.call("DELETE", API + "/builds?keep=5", null, null);
        assertEquals(200, deleted.status);
        assertTrue(Integer.parseInt(deleted.body) >= 1);
        assertFalse(Files.exists(stored(oldId)));
        assertTrue(Files.exists(stored(id)));
    }

    @Test
    public void deleteWithoutKeepIsRefusedAndDeletesNothing() throws Exception {
        UUID id = build(event("init", "init", null));
        // A DELETE without keep is answered with 400, and the stored build is still there
        // afterwards.
        assertEquals(400, Neo.call("DELETE", API + "/builds", null, null).status);
        assertTrue(Files.exists(stored(id)));
    }

    static String get(String path, String accept) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Neo.URL + path).openConnection();
        c.setRequestProperty("Accept", accept);
        // Every call through get must answer 200 before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String json(String path) throws Exception {
        return get(path, "application/json");
    }

    static String html(String path) throws Exception {
        return get(path, "text/html");
    }

    @Test
    public void travisNotificationIsAccepted() throws Exception {
        // Sent as form data with a single payload field. The endpoint must accept it with 204.
        byte[] form = "payload=%7B%22id%22%3A1%7D".getBytes(StandardCharsets.UTF_8);
        assertEquals(204, Neo.call("POST", "/api/buildhub/travis/notifications", "application/x-www-form-urlencoded", form).status);
    }

    @Test
    public void cleanerDeletesOldBuildsOnSchedule() throws Exception {
        // Thirty days back. The second build below has the current time, so only the first is old.
        long old = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        UUID oldId = build("{\"key\":\"init\",\"value\":\"init\",\"timestamp\":" + old + "}");
        UUID young = build(event("init", "init", null));
        ObjectName config = new ObjectName("buildhub:name=config");
        try (JMXConnector connector = Neo.jmx()) {
            MBeanServerConnection jmx = connector.getMBeanServerConnection();
            // The current schedule is saved so that finally can restore it and reload.
            String schedule = (String) jmx.getAttribute(config, "Schedule");
            try {
                // In this seconds-first cron form, 0/2 fires every two seconds. The reload that
                // follows makes the hub use the new schedule.
                jmx.setAttribute(config, new Attribute("Schedule", "0/2 * * * * ?"));
                assertEquals(204, Neo.call("POST", API + "/reload", null, null).status);
                // Polls up to 100 times at 100 ms, about ten seconds in all, until the cleaner has
                // deleted the old file.
                for (int i = 0; i < 100 && Files.exists(stored(oldId)); i++) {
                    Thread.sleep(100);
                }
                assertFalse(Files.exists(stored(oldId)));
                assertTrue(Files.exists(stored(young)));
            } finally {
                jmx.setAttribute(config, new Attribute("Schedule", schedule));
                // Reloads after restoring the schedule so the hub goes back to it. The status is
                // not checked here.
                Neo.call("POST", API + "/reload", null, null);
            }
        }
    }

    @Test
    public void liveSocketsRelayToAllTheirClients() throws Exception {
        // On _live_show_ a plain JSON string reaches every client, the sender included.
        try (Client a = Client.connect("/hub/_live_show_"); Client b = Client.connect("/hub/_live_show_")) {
            a.send("\"hello\"");
            assertEquals("\"hello\"", b.await("hello"));
            assertEquals("\"hello\"", a.await("hello"));
        }
        // On live, a JSON object with author and message fields is relayed to both clients as
        // well.
        try (Client a = Client.connect("/hub/live"); Client b = Client.connect("/hub/live")) {
            a.send("{\"author\":\"ann\",\"message\":\"hi\"}");
            assertTrue(b.await("ann").contains("\"message\":\"hi\""));
            assertTrue(a.await("ann").contains("\"message\":\"hi\""));
        }
    }
}
