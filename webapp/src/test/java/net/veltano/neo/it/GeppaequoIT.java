/*
 * Checks the geppaequo services over HTTP and JMX: UUID generation, the mail image, the CDI
 * greeting, the OAuth filter on /api and the import servlet. call() is a local HTTP client that
 * can send an Authorization header and returns the status and the raw body bytes, which lets
 * binary PNG replies be compared exactly. The OAuth test turns the filter on by writing a user
 * configuration file and reloading it through the geppaequo config MBean, then undoes both in
 * order. The import test starts a local HTTP server for the servlet to fetch from.
 */
package net.veltano.neo.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.Test;

/** The geppaequo services, with the sign-in and OAuth stand-ins of stubs/. */
public class GeppaequoIT {

    /**
     * Lower-case hex in 8-4-4-4-12 groups; the version digit is at index 14, which the tests check
     * apart from this pattern.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-([0-9a-f]{4}-){2}[0-9a-f]{12}";
    /**
     * HTTP Basic credentials of the user jdoe, encoded as Base64 of "user:password".
     */
    private static final String JDOE = "Basic " + Base64.getEncoder().encodeToString("jdoe:jdoe".getBytes(StandardCharsets.UTF_8));

    /** Status, then the body; with an Authorization header. */
    static Object[] call(String method, String path, String authorization, byte[] text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Neo.URL + path).openConnection();
        c.setRequestMethod(method);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        if (text != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream os = c.getOutputStream()) {
                os.write(text);
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Replies of 400 and above carry their body on the error stream, which may be null, hence
        // the check.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                in.transferTo(bytes);
            }
        }
        // The status is boxed as an Integer, so callers compare it with assertEquals against an
        // int literal.
        return new Object[] { status, bytes.toByteArray() };
    }

    @Test
    public void uuids() throws Exception {
        for (String path : new String[] { "/api/uuid/v1/", "/api/uuid/v1/random", "/uuid/", "/uuid/random" }) {
            // Each path is read twice, so two separate UUIDs are checked; '4' at index 14 marks a
            // random UUID.
            assertTrue(path, Neo.get(path).body.matches(UUID) && Neo.get(path).body.charAt(14) == '4');
        }
        for (String path : new String[] { "/api/uuid/v1/timebased", "/uuid/timebased" }) {
            // '1' at index 14 marks a time-based UUID.
            assertTrue(path, Neo.get(path).body.matches(UUID) && Neo.get(path).body.charAt(14) == '1');
        }
    }

    @Test
    public void mailImageOfTheSignedInUser() throws Exception {
        // AuthFilter puts the signed-in user's userInfo on the request: the image shows that user's e-mail
        Object[] signedIn = call("GET", "/api/images/v1/mail", JDOE, null);
        assertEquals(200, signedIn[0]);
        byte[] png = (byte[]) signedIn[1];
        // Bytes 1 to 3 of a PNG signature spell "PNG" in ASCII.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        // The image drawn in test mode for a given text equals the one for jdoe, which shows the
        // signed-in user's e-mail is the text drawn.
        assertArrayEquals(png, (byte[]) call("GET", "/api/images/v1/mail?test=true&text=john.doe%40corp.example", null, null)[1]);
        // The route outside /api gives the same image for the same user.
        assertArrayEquals(png, (byte[]) call("GET", "/images/mail", JDOE, null)[1]);
    }

    @Test
    public void mailImageRefusedWithoutSignIn() throws Exception {
        assertEquals(403, call("GET", "/api/images/v1/mail", null, null)[0]);
    }

    @Test
    public void mailImageRefusesANegativeMargin() throws Exception {
        assertEquals(400, call("GET", "/api/images/v1/mail?test=true&margin=-40", null, null)[0]);
    }

    @Test
    public void cdiGreeting() throws Exception {
        assertEquals("Hello World!", Neo.get("/cdi-api/").body);
    }

    @Test
    public void oauthFilterRefusesUnauthorisedChangesUnderApi() throws Exception {
        Path user = Neo.home().resolve(".geppaequo/application.conf");
        String path = "/api/serioulizer/v1/document/oauth" + System.nanoTime() + ".txt";
        byte[] text = "x".getBytes(StandardCharsets.UTF_8);
        try (JMXConnector connector = Neo.jmx()) {
            MBeanServerConnection jmx = connector.getMBeanServerConnection();
            ObjectName geppaequo = new ObjectName("geppaequo:name=config");
            Files.createDirectories(user.getParent());
            // The file in the server's user home turns on the OAuth filter once the configuration
            // is reloaded.
            Files.write(user, "geppaequo.oauth.active = true\n".getBytes(StandardCharsets.UTF_8));
            jmx.invoke(geppaequo, "Configuration.reload", null, null);
            try {
                // With the filter on, a change without a token and one with a token the stub does
                // not grant are both refused.
                assertEquals(403, call("PUT", path, null, text)[0]);
                assertEquals(403, call("PUT", path, "Bearer not-granted", text)[0]);
                assertEquals(204, call("PUT", path, "Bearer local-access-token", text)[0]);
                // A read needs no token, so the filter only guards changes.
                assertEquals(200, call("GET", path, null, null)[0]);
            } finally {
                // a missing user file keeps the last one loaded: empty it first
                Files.write(user, new byte[0]);
                jmx.invoke(geppaequo, "Configuration.reload", null, null);
                // The delete and second reload return the configuration to the system settings
                // alone.
                Files.delete(user);
                jmx.invoke(geppaequo, "Configuration.reload", null, null);
            }
        }
        // Once the user file is gone, an unauthenticated PUT succeeds again, showing the filter is
        // off for later tests.
        assertEquals(204, call("PUT", path, null, text)[0]);
    }

    @Test
    public void importCopiesPagesOfCorpExampleHostsOnly() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().
        HttpServer intranet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        intranet.createContext("/page", exchange -> {
            byte[] page = "<p>intranet page</p>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        intranet.start();
        try {
            // the server resolves intranet.corp.example to this machine (stubs/hosts, -Djdk.net.hosts.file)
            String port = ":" + intranet.getAddress().getPort() + "/page";
            // The servlet copies the page whether the address is given as https or http, as long
            // as the host is under the allowed domain.
            assertEquals("<p>intranet page</p>", Neo.get("/import.servlet?url=https://intranet.corp.example" + port).body.trim());
            assertEquals("<p>intranet page</p>", Neo.get("/import.servlet?url=http://intranet.corp.example" + port).body.trim());
            Neo.Reply refused = Neo.get("/import.servlet?url=http://localhost" + port);
            // A host outside that domain is refused with a 500 whose body carries the servlet's
            // message.
            assertEquals(500, refused.status);
            assertTrue(refused.body.contains("connects only to host in the"));
        } finally {
            intranet.stop(0);
        }
        // the deprecated servlet has no method of its own
        assertEquals(405, Neo.get("/utf8ecm").status);
    }
}
