/*
 * Exercises the dagr REST API on dags stored as JSON documents through the serioulizer document
 * endpoint. storeDags stores demo.json, other.json and the demo aliases and then does a global
 * reload. The tests then read, search, filter, walk and render those dags. API, store, resource
 * and post are shared with DagrCleaningIT, and most JSON checks go through squeeze so that they do
 * not depend on formatting.
 */
package net.veltano.neo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The dagr graph service on two dags stored through the document REST. */
public class DagrIT {

    /**
     * Base of the dag routes; dag names and actions are appended to it.
     */
    static final String API = "/api/dagr/v1/dags/";

    @BeforeClass
    public static void storeDags() throws IOException {
        for (String file : new String[] { "demo.json", "other.json", "demo.aliases.properties" }) {
            store(file, resource(file));
        }
        assertEquals(200, post(API + "reload", null).status);
    }

    /**
     * Writes the file under the dags folder of the document store and requires a 204 reply.
     */
    static void store(String file, String content) throws IOException {
        Neo.Reply put = Neo.call("PUT", "/api/serioulizer/v1/document/dags/" + file, "text/plain", content.getBytes(StandardCharsets.UTF_8));
        assertEquals(204, put.status);
    }

    /**
     * Reads a test resource from /dagr/ on the classpath as UTF-8.
     */
    static String resource(String file) throws IOException {
        try (InputStream in = DagrIT.class.getResourceAsStream("/dagr/" + file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A null json sends an empty text/plain body, as the reload and description POSTs do.
     * Otherwise the JSON is sent as application/json.
     */
    static Neo.Reply post(String path, String json) throws IOException {
        return Neo.call("POST", path, json == null ? "text/plain" : "application/json", json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removes all whitespace, even inside values, so expected strings are written without spaces:
     * the label demo dag changed is matched as demodagchanged.
     */
    static String squeeze(String path) throws IOException {
        return Neo.get(path).body.replaceAll("\\s", "");
    }

    @Test
    public void listsReadsAndReloadsDags() throws IOException {
        assertEquals("_pong_", Neo.get("/api/dagr/v1/_ping_").body);
        assertTrue(squeeze(API).contains("\"name\":\"other\""));
        assertTrue(squeeze(API + "demo").contains("\"alias\":\"CoreLibrary\""));
        assertTrue(squeeze(API + "demo/info").contains("\"nodes\":[\"api\",\"core\",\"parent\",\"web\"]"));
        // Changes the label in the stored file and reloads only demo, which answers 204. The
        // original file is stored again afterwards.
        store("demo.json", resource("demo.json").replace("demo dag", "demo dag changed"));
        assertEquals(204, post(API + "demo/reload", null).status);
        assertTrue(squeeze(API + "demo/info").contains("\"label\":\"demodagchanged\""));
        store("demo.json", resource("demo.json"));
        // A reload of an unknown dag name answers 404.
        assertEquals(404, post(API + "nope/reload", null).status);
    }

    @Test
    public void searchesAndFilters() throws IOException {
        String both = squeeze(API + "search?node=core");
        assertTrue(both.contains("\"demo\"") && both.contains("\"other\""));
        // Searches by key and value within node values. The gucrid net.sample:api is expected only
        // in other.
        String sample = squeeze(API + "search?key=value.gucrid&value=net.sample:api");
        assertTrue(sample.contains("\"other\"") && !sample.contains("\"demo\""));
        String develop = squeeze(API + "search?key=value.branch&value=develop");  // some nodes have no branch
        assertTrue(develop, develop.contains("\"other\"") && develop.contains("\"demo\""));
        // The filter body is a jq-style expression applied to the dag JSON. A malformed expression
        // answers 400 with an error field.
        Neo.Reply filtered = Neo.call("POST", API + "demo/filter", "text/plain", ".nodes[] | select(.name==\"api\") | .value.gucrid".getBytes());
        assertEquals("\"net.example:api:2.0.1\"", filtered.body);
        Neo.Reply bad = Neo.call("POST", API + "demo/filter", "text/plain", ".nodes[ | ".getBytes());
        assertEquals(400, bad.status);
        assertTrue(bad.body.contains("\"error\""));
    }

    @Test
    public void registersSavesAndDropsSubDags() throws IOException {
        // With PREDECESSORS and depth 1, the sub-dag of api also takes core, its direct
        // predecessor. The reply body is the sub-dag id.
        Neo.Reply sub = post(API + "demo/subs/?with=PREDECESSORS&depth=1", "[\"api\"]");
        assertEquals("5C7C86", sub.body);
        assertTrue(squeeze(API + "demo/subs/").contains("{\"5C7C86\":[\"api\",\"core\"]}"));
        assertTrue(squeeze(API + "demo/subs/5C7C86").contains("\"links\":[{\"u\":\"core\",\"v\":\"api\""));
        // Saving a description stores the sub-dag as a document named from the description and the
        // id, and the document listing then shows it.
        assertEquals("/dags/demo/subs/apicore__5C7C86", post(API + "demo/subs/5C7C86/description/apicore", null).body);
        assertTrue(Neo.get("/api/serioulizer/v1/list/dags/demo/subs").body.contains("apicore__5C7C86"));
        assertEquals(204, Neo.call("DELETE", API + "demo/subs/5C7C86", null, null).status);
        assertTrue(!squeeze(API + "demo/subs/").contains("5C7C86"));
    }

    @Test
    public void walksTheGraphAndItsVersions() throws IOException {
        assertTrue(squeeze(API + "demo/isomorph/other").contains("{\"first\":{\"id\":\"api\""));
        // Topological order by NAME puts parent first and web last.
        assertEquals("[\"parent\",\"core\",\"api\",\"web\"]", squeeze(API + "demo/topological?type=NAME"));
        assertTrue(squeeze(API + "demo/topological?type=GAV").startsWith("[\"net.example:parent:1.0.0-SNAPSHOT\""));
        assertTrue(Neo.get(API + "demo/rules").body.contains("<rule groupId=\"net.example\""));
        // Counts nodes by their id keys: splitting on "id" gives one more piece than there are
        // matches, so 4 nodes give 5 pieces.
        assertEquals(4, squeeze(API + "demo/nodes/").split("\"id\"").length - 1);
        assertTrue(squeeze(API + "demo/nodes/web").startsWith("{\"id\":\"web\""));
        assertEquals("2.0.1", Neo.get(API + "demo/nodes/api/versions/current").body);
        // For api, the expected next version is 2.0.2-SNAPSHOT against a current version of 2.0.1.
        assertEquals("2.0.2-SNAPSHOT", Neo.get(API + "demo/nodes/api/versions/next").body);
        assertEquals("1.2.3", Neo.get(API + "demo/nodes/core/versions/next").body);
        assertTrue(squeeze(API + "demo/current").contains("{\"name\":\"PublicAPI\",\"version\":\"2.0.1\"}"));
        assertTrue(squeeze(API + "demo/next").contains("{\"name\":\"CoreLibrary\",\"version\":\"1.2.3\"}"));
    }

    @Test
    public void rulesOfADagWithANodeWithoutValue() throws IOException {
        // A dag whose only node has no value, for which rules must still answer 200. The file is
        // then deleted and the dags reloaded, so bare does not appear in other tests' listings.
        store("bare.json", "{\"id\": {\"namespace\": \"net.example\", \"name\": \"bare\", \"version\": \"1.0.0\"}, \"nodes\": [{\"id\": \"lone\", \"name\": \"lone\"}]}");
        assertEquals(200, post(API + "reload", null).status);
        Neo.Reply rules = Neo.get(API + "bare/rules");
        assertEquals(200, rules.status);
        assertEquals(204, Neo.call("DELETE", "/api/serioulizer/v1/document/dags/bare.json", null, null).status);
        assertEquals(200, post(API + "reload", null).status);
    }

    @Test
    public void rendersTheViews() throws IOException {
        assertTrue(Neo.get("/api/dagr/v1/views/dags/").body.contains("<a href=\"demo\">demo</a>"));
        assertTrue(Neo.get("/api/dagr/v1/views/dags/demo").body.contains("<li>parent</li>"));
        // The sub-dag of core and web is rendered without parent, which the full demo view lists.
        String sub = post(API + "demo/subs/", "[\"core\",\"web\"]").body;
        String view = Neo.get("/api/dagr/v1/views/dags/demo/subs/" + sub).body;
        assertTrue(view.contains("<h1>demo / " + sub + "</h1>") && !view.contains("<li>parent</li>"));
    }
}
