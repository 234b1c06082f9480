// Stand-in for the Travis CI API v3, for dagr's NodeCleanerTravis: a build request
// (POST /repo/<owner%2Frepo>/requests, header "Authorization: token <token>", body
// {"request":{"branch":...}}) is accepted (202), then the build runs for a second and Travis's
// webhook notification is sent, as a form field "payload", to the notification URL: once when the
// build starts (state "started", no status) and once when it has passed (status 0).
// Run: java stubs/Travis.java <port> <token> <notification-url>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Travis {

    static final Pattern REQUESTS = Pattern.compile("/repo/([^/]+)/requests");
    static final Pattern BRANCH = Pattern.compile("\"branch\"\\s*:\\s*\"([^\"]*)\"");
    static final AtomicInteger ids = new AtomicInteger();
    static String base;
    static String token;
    static String notificationUrl;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        token = args[1];
        notificationUrl = args[2];
        base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Travis::handle);
        server.start();
        System.out.println("Travis stand-in on " + base + ", notifying " + notificationUrl);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Matcher requests = REQUESTS.matcher(exchange.getRequestURI().getRawPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !requests.matches()) {
            reply(exchange, 404, "{\"@type\":\"error\",\"error_type\":\"not_found\"}");
            return;
        }
        // Only the token is checked. The Travis-API-Version: 3 header that the real API v3
        // requires is not.
        if (!("token " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 403, "{\"@type\":\"error\",\"error_type\":\"login_required\"}");
            return;
        }
        String slug = URLDecoder.decode(requests.group(1), StandardCharsets.UTF_8);
        Matcher branchMatcher = BRANCH.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Only the branch is read from the body; request fields such as message or config are
        // ignored.
        String branch = branchMatcher.find() ? branchMatcher.group(1) : "master";
        int id = ids.incrementAndGet();
        // remaining_requests is always 10, whereas Travis counts down the requests left under its
        // limit.
        reply(exchange, 202, "{\"@type\":\"pending\",\"remaining_requests\":10,\"repository\":{\"slug\":\"" + slug
                + "\"},\"request\":{\"id\":" + id + ",\"branch\":\"" + branch + "\"},\"resource_type\":\"request\"}");
        new Thread(() -> {
            try {
                Thread.sleep(300);
                notify(id, slug, branch, "null", "started", "Pending");
                Thread.sleep(1000);
                // Every build passes, and the request id doubles as build id and number. Travis
                // builds can fail, error or be canceled, and they get ids of their own.
                notify(id, slug, branch, "0", "passed", "Passed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    static void notify(int id, String slug, String branch, String status, String state, String message) throws IOException {
        String[] ownerName = slug.split("/", 2);
        String payload = "{\"id\":" + id + ",\"number\":\"" + id + "\",\"status\":" + status + ",\"result\":" + status
                + ",\"state\":\"" + state + "\",\"status_message\":\"" + message + "\",\"branch\":\"" + branch
                + "\",\"build_url\":\"" + base + "/" + slug + "/builds/" + id + "\",\"repository\":{\"name\":\"" + ownerName[1]
                + "\",\"owner_name\":\"" + ownerName[0] + "\",\"url\":\"https://github.com/" + slug + "\"}}";
        // Notifications go to the one URL given at startup and carry no Signature header. Travis
        // posts to the webhooks set in the repository's .travis.yml and signs each payload.
        HttpURLConnection c = (HttpURLConnection) new URL(notificationUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(("payload=" + URLEncoder.encode(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("build " + id + " of " + slug + " " + branch + ": " + state + " => " + c.getResponseCode());
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        exchange.close();
    }
}
