/*
 * Drives the paroles resource with form posts and content negotiation, and checks what a Tomcat
 * reload keeps. restart() is shared with other test classes: it reloads the web application
 * through Tomcat's WebModule MBean, so in-memory state is lost and only what is in the document
 * store comes back. get() here sets an Accept header to choose between the JSON and HTML views,
 * and form() sends url-encoded bodies to /paroles. Track ids carry System.nanoTime(), so entries
 * left from earlier runs never match.
 */
package net.veltano.neo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.Test;

public class ParoleIT {

    /** Restarts the application (Tomcat reloads the context): the in-memory state goes, the document store stays. */
    static void restart() throws Exception {
        try (JMXConnector connector = Neo.jmx()) {
            connector.getMBeanServerConnection().invoke(new ObjectName(
                    "Catalina:j2eeType=WebModule,name=//localhost/neo,J2EEApplication=none,J2EEServer=none"), "reload", null, null);
        }
    }

    private static Neo.Reply get(String path, String accept) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Neo.URL + path).openConnection();
        c.setRequestProperty("Accept", accept);
        int status = c.getResponseCode();
        // Error bodies are not read; a failing reply gives an empty body and only its status
        // matters.
        String body = status < 400 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        return new Neo.Reply(status, body, c);
    }

    private static int form(String method, String form) throws IOException {
        return Neo.call(method, "/paroles", "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)).status;
    }

    @Test
    public void parolesAreAddedUpdatedShownAndKeptAcrossARestart() throws Exception {
        String id = "it" + System.nanoTime();
        assertEquals(200, get("/paroles", "application/json").status);
        // A date without a time is stored as midnight UTC, as the JSON check below expects.
        assertEquals(201, form("POST", "title=First&trackId=" + id + "&userId=u1&days=2017-03-14&paragraph=2&secretToken=s"));
        assertEquals(201, form("POST", "title=Second&trackId=" + id + "b&userId=u2&days=2018-01-01&paragraph=1"));
        // an update keeps what it does not give and adds its days to the stored ones
        assertEquals(204, form("PUT", "trackId=" + id + "&userId=u1&days=2017-04-01T10:00:00.000%2B02:00&paragraph=3"));
        String json = get("/paroles/" + id, "application/json").body;
        // The update's day comes before the stored one, while title and secretToken, not given in
        // the update, keep their stored values.
        assertTrue(json, json.matches(".*\"title\":\"First\".*\"days\":\\[\"2017-04-01T08:00:00.000Z\",\"2017-03-14T00:00:00.000Z\"\\],\"paragraph\":3,\"secretToken\":\"s\".*"));
        assertTrue(get("/paroles/" + id, "text/html").body.contains("<h1>First</h1>"));
        // An unknown id is refused with 404 whichever view is asked for.
        assertEquals(404, get("/paroles/" + id + "x", "text/html").status);
        assertEquals(404, get("/paroles/" + id + "x", "application/json").status);
        assertTrue(get("/paroles/onthefly?day=2019-02-02&paragraph=4", "text/html").body
                .matches("(?s).*200813526.*2019-02-02T00:00:00.000Z.*>4<.*"));

        // Saving writes the entries to the store before the reload, so the restarted application
        // can find them.
        assertEquals(204, Neo.call("POST", "/paroles/save", null, null).status);
        restart();
        // After the restart the list already holds the saved entry of the second track.
        assertTrue(get("/paroles", "application/json").body.contains("\"trackId\":\"" + id + "b\""));
        // Reload reads the store again; the updated paragraph 3 shows the saved state carried the
        // update.
        assertEquals(204, Neo.call("POST", "/paroles/reload", null, null).status);
        assertTrue(get("/paroles/" + id, "application/json").body.contains("\"paragraph\":3"));
    }

    @Test
    public void anUpdateWithoutAUserKeepsTheStoredOne() throws Exception {
        String id = "it" + System.nanoTime();
        assertEquals(201, form("POST", "title=T&trackId=" + id + "&userId=u1&days=2017-03-14&paragraph=2"));
        // The update names only trackId and paragraph, so userId must keep its stored value u1.
        assertEquals(204, form("PUT", "trackId=" + id + "&paragraph=3"));
        assertTrue(get("/paroles/" + id, "application/json").body.contains("\"userId\":\"u1\""));
    }
}
