// Stand-in for a Jenkins server, for dagr's NodeCleanerJenkins: the remote build trigger of a job
// (POST /job/<name>/build or /buildWithParameters?token=...), the build's stop and JSON
// (/job/<name>/<number or lastBuild>/stop, /api/json), and the
// status notification that Jenkins sends to the build's statusCallbackURL parameter (PUT of
// CLEAN_STARTED, then CLEAN_OK, CLEAN_ERROR or CLEAN_ABORTED, the build's URL as body).
// A build runs for its parameter "duration" (ms, default 1000) and ends with its parameter
// "result" (SUCCESS, default, or FAILURE).
// Run: java stubs/Jenkins.java <port> <token>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Jenkins {

    static final Pattern TRIGGER = Pattern.compile("/job/([^/]+)/(build|buildWithParameters)");
    static final Pattern BUILD = Pattern.compile("/job/([^/]+)/(\\d+|lastBuild)/(stop|api/json)");

    static class Build {
        final String job;
        final int number;
        final Map<String, String> parameters;
        volatile String result;
        volatile boolean building = true;

        Build(String job, int number, Map<String, String> parameters) {
            this.job = job;
            this.number = number;
            this.parameters = parameters;
        }
    }

    /**
     * One counter numbers builds across all jobs, so the first build of a second job gets 2. In
     * Jenkins, each job numbers its own builds from 1.
     */
    static final AtomicInteger numbers = new AtomicInteger();
    static final Map<Integer, Build> builds = new ConcurrentHashMap<>();
    static String base;
    static String token;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        token = args[1];
        base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Jenkins::handle);
        server.start();
        System.out.println("Jenkins stand-in on " + base);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher trigger = TRIGGER.matcher(path);
        Matcher build = BUILD.matcher(path);
        if ("POST".equals(exchange.getRequestMethod()) && trigger.matches()) {
            // One token given at startup is checked for every job, and any job name is accepted.
            // Jenkins checks the token configured on that job and returns 404 for a job that does
            // not exist.
            if (!token.equals(query.get("token"))) {
                reply(exchange, 403, "invalid token");
                return;
            }
            Build b = new Build(decode(trigger.group(1)), numbers.incrementAndGet(), query);
            builds.put(b.number, b);
            // The Location uses the build number as queue item id, and the build starts at once.
            // In Jenkins a queue item has its own id, and the build begins only when it leaves the
            // queue.
            exchange.getResponseHeaders().add("Location", base + "/queue/item/" + b.number + "/");
            reply(exchange, 201, "");
            new Thread(() -> run(b)).start();
        } else if (build.matches() && number(decode(build.group(1)), build.group(2)) != null) {
            Build b = builds.get(number(decode(build.group(1)), build.group(2)));
            if ("stop".equals(build.group(3)) && "POST".equals(exchange.getRequestMethod())) {
                synchronized (b) {
                    if (b.building) {
                        b.result = "ABORTED";
                        b.notifyAll();
                    }
                }
                reply(exchange, 200, "");
            } else {
                // Parameters come as a top-level object of strings, and the build JSON has no
                // other fields. Jenkins lists parameters as name/value pairs inside its actions
                // array.
                reply(exchange, 200, "{\"number\":" + b.number + ",\"building\":" + b.building + ",\"result\":"
                        + (b.result == null ? "null" : "\"" + b.result + "\"") + ",\"parameters\":" + json(b.parameters) + "}");
            }
        } else {
            reply(exchange, 404, "not found");
        }
    }

    /** A build's number, or the job's last build for "lastBuild"; null when there is none. */
    static Integer number(String job, String number) {
        if (!"lastBuild".equals(number)) {
            // A numbered build is found whatever job the path names. In Jenkins, /job/a/5 reaches
            // only build 5 of job a.
            return builds.containsKey(Integer.parseInt(number)) ? Integer.parseInt(number) : null;
        }
        return builds.values().stream().filter(b -> b.job.equals(job)).map(b -> b.number).max(Integer::compare).orElse(null);
    }

    static void run(Build b) {
        String callback = b.parameters.get("statusCallbackURL");
        try {
            Thread.sleep(300);
            notify(callback, "CLEAN_STARTED", b);
            synchronized (b) {
                b.wait(Long.parseLong(b.parameters.getOrDefault("duration", "1000")));
                if (b.result == null) {
                    b.result = b.parameters.getOrDefault("result", "SUCCESS");
                }
                b.building = false;
            }
            notify(callback, b.result.equals("SUCCESS") ? "CLEAN_OK" : b.result.equals("ABORTED") ? "CLEAN_ABORTED" : "CLEAN_ERROR", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void notify(String callback, String event, Build b) throws IOException {
        System.out.println("build " + b.number + " of " + b.job + ": " + event);
        if (callback == null) {
            return;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(callback + event).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain");
        try (OutputStream os = c.getOutputStream()) {
            os.write((base + "/job/" + b.job + "/" + b.number + "/").getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("PUT " + callback + event + " => " + c.getResponseCode());
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String json(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        map.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append('"').append(k).append("\":\"")
                .append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"'));
        return sb.append('}').toString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }
}
