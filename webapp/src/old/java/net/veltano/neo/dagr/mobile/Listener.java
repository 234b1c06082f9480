/*
 * Sends a mobile push notification each time a TRAVIS_OK or TRAVIS_ERROR event passes over the
 * node bus. When the servlet context starts, it decrypts the messaging API key from DagrConfig
 * through the injected Codec and then subscribes to the bus. Each matching node is formatted into
 * a short text and posted as JSON to the Google Cloud Messaging send endpoint for a global topic.
 * The mapper and the key are set once at start-up and read on every send, and the subscription is
 * dropped when the context is destroyed.
 */
package net.veltano.neo.dagr.mobile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.config.DagrConfig;
import net.veltano.neo.dagr.model.Dag.Node;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.crypto.Codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

@WebListener
public class Listener implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(Listener.class);

    /**
     * Created in contextInitialized, which must run before any sendNotification call uses it.
     */
    private ObjectMapper mapper;
    /**
     * Stays null when decryption fails in contextInitialized.
     */
    private String googleCloudMessagingAPIKey;
    /**
     * Null until contextInitialized subscribes, which is why contextDestroyed checks it.
     */
    private Subscription subscription;
    
    @Inject
    private Bus<Node> bus;
    
    @Inject 
    Codec codec;

    
    public Listener() throws Exception {
    }
    
    @Override
    public void contextInitialized(ServletContextEvent event) {

        mapper = new ObjectMapper();
        
        try {
            // A failure here is only printed; the bus subscription below is still set up.
            googleCloudMessagingAPIKey = codec.decrypt(ConfigRegistry.getConfig(DagrConfig.class).getEncryptedGoogleCloudMessagingAPIKey().toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Only the two TRAVIS types pass this filter, so types such as PUSH or BUILD_OK never
        // trigger a notification.
        subscription = bus.toObservable()
                    .filter(busEvent -> busEvent.getType().equals(BusEvent.Type.TRAVIS_OK) || busEvent.getType().equals(BusEvent.Type.TRAVIS_ERROR))
                    .map(busEvent -> busEvent.get())
                    .subscribe(node -> {
                        sendNotification(node);
                    })
                    ;
        log.debug("[gcm] subbscribed !");
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        if (subscription != null) {
            subscription.unsubscribe();
            log.debug("[gcm] unsubscribed !");
        }
    }

    void sendNotification(Node node) {
        final StringBuilder sb = new StringBuilder();
        // For example, a node named api whose state send has set to CLEAN yields "CLEAN api @
        // travis". The state is read when the event arrives, after send has updated it.
        sb.append(node.getState().toString()).append(" ").append(node.getName()).append(" @ ").append("travis");
        final String message = sb.toString();
        log.debug("[gcm] sending notification {} for node {} to google cloud messaging", message, node.getName());
        try {
            // Jackson serializes this through the @JsonProperty fields as an object with a to
            // field and a data object holding the message.
            final GCMMessage msg = new GCMMessage(new GCMMessage.Data(message));
            final String gcmMessageAsString = mapper.writeValueAsString(msg);
            final URL url = new URL ("https://android.googleapis.com/gcm/send");
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty ("Authorization", "key=" + googleCloudMessagingAPIKey);
            conn.setRequestProperty ("Content-Type", "application/json; charset=utf-8");                
            conn.setRequestMethod("POST");
            // setDoOutput must be called before getOutputStream so the request can carry a body.
            // The body is written and closed before the response is read.
            conn.setDoOutput(true);
            try (final OutputStream outputStream = conn.getOutputStream()) {
                outputStream.write(gcmMessageAsString.getBytes(StandardCharsets.UTF_8));
            }
            // For an error status, HttpURLConnection throws an IOException here, which lands in
            // the catch below.
            try (final InputStream inputStream = conn.getInputStream()) {
                final String responseText = CharStreams.toString(new InputStreamReader( inputStream ));
                log.debug("[gcm] Check your device/emulator for notification or logcat for confirmation of the receipt of the GCM message. GCM Response text is {}", responseText);
            }
        } catch (IOException e) {
            // Errors are printed rather than rethrown, so a failed send does not end the bus
            // subscription.
            e.printStackTrace();
        }
    }

    
    /**
     * JSON payload for the request. The no-argument constructors let Jackson create instances, and
     * every message targets the same fixed topic.
     */
    private static class GCMMessage {
        private static class Data {
            @JsonProperty
            private String message;
            
            public Data() {
            }
            
            public Data(String message) {
                this.message = message;
            }
        }
        @JsonProperty
        private final String to               = "/topics/global";
        @JsonProperty
        private Data data;
        public GCMMessage() {
        }
        public GCMMessage(Data data) {
            this.data = data;
        }
    }
    
}
