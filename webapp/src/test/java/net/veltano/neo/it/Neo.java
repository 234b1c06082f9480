/*
 * Calls the running WAR from the tests, over HTTP through call() and get() and over JMX through
 * jmx(). The base URL, the JMX port, the server's user home and its document store each come from
 * a system property with a default, so a build can point the tests at another server. Reply keeps
 * the connection beside the status and body, so a caller can still read response headers such as
 * Location.
 */
package net.veltano.neo.it;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/** Calls the running WAR, as its users do: HTTP and JMX. */
public final class Neo {

    /**
     * Every request path is appended to this base, so paths start with "/".
     */
    public static final String URL = System.getProperty("neo.url", "http://localhost:8080/neo");

    public static final class Reply {
        public final int status;
        public final String body;
        /**
         * Kept so headers of the reply can be read after the body has been consumed.
         */
        public final HttpURLConnection connection;
        Reply(int status, String body, HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }
    }

    private Neo() {
    }

    public static Reply call(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        // A body is written only when given; this makes the request carry content and sets the
        // given Content-Type.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream, which may be null, so an
        // error without a body gives an empty string.
        InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (is != null) {
            try (InputStream in = is) {
                in.transferTo(bytes);
            }
        }
        // The body is decoded as UTF-8 whatever the reply's content type says.
        return new Reply(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8), c);
    }

    public static Reply get(String path) throws IOException {
        return call("GET", path, null, null);
    }

    /** To be closed, or the server keeps the connection and cannot stop. */
    public static JMXConnector jmx() throws IOException {
        String port = System.getProperty("neo.jmx.port", "9010");
        // The standard RMI connector address of a JVM that exposes its platform MBean server on
        // the given port.
        return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"));
    }

    /** The user home of the server. */
    public static Path home() {
        return Paths.get(System.getProperty("neo.home", "target/home"));
    }

    /** The local document store of the server (used when no Document Service is bound). */
    public static Path store() {
        return Paths.get(System.getProperty("neo.store", "target/cargo/configurations/tomcat9x/temp/.geppaequo/stnemucod"));
    }
}
