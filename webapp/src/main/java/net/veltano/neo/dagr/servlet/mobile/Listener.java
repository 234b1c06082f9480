/*
 * Decrypts a Google Cloud Messaging key at startup through the injected Codec, with the encrypted
 * value read from DagrConfig, then looks for a bus. If a bus is obtained, it subscribes to that
 * bus's CLEAN_OK, CLEAN_ERROR and CLEAN_ABORTED events and sends one push message for each event's
 * node. The subscription is kept in a field so that contextDestroyed can dispose of it.
 * sendNotification builds a short text from the node name and wraps it in a GCMMessage addressed
 * to the global topic. It serialises the message with Jackson, POSTs it over HttpURLConnection and
 * logs the response text.
 */
package net.veltano.neo.dagr.servlet.mobile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.CharStreams;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.enterprise.inject.Any;
import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.config.DagrConfig;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.crypto.Codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Listener implements ServletContextListener {

    private static final Logger           log                        = LoggerFactory.getLogger(Listener.class);

    /**
     * Created in contextInitialized, so sendNotification depends on that method having run first.
     */
    private ObjectMapper                  mapper;
    /**
     * Stays null if decryption throws; the exception is printed and startup goes on.
     */
    private String                        googleCloudMessagingAPIKey;
    /**
     * Null until a bus is subscribed, which is why contextDestroyed checks it.
     */
    private Disposable                    subscription;

    @Inject @Any Codec                    codec;

    public Listener() throws Exception {
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        mapper                     = new ObjectMapper();

        try {
            // decrypt takes the encrypted config value as a char array and returns the plain key.
            googleCloudMessagingAPIKey = codec.decrypt( 
                    ConfigRegistry.CONFIG_REGISTRY.getConfig(DagrConfig.class).getEncryptedGoogleCloudMessagingAPIKey().toCharArray()
                );
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        String dagName     = null; // FIXME use  env etc
        String scope       = null; // FIXME use env etc
        Bus<Dag.Node, Scope>  theBus = getBusFromGoogleCloudMessaging(dagName, scope);
        
        if (theBus != null) {
            // Only the three outcome types get through, and event.get() yields the node passed to
            // sendNotification.
            subscription = theBus.toObservable()
                    .filter(
                        event -> event.getType().equals(BusEvent.Type.CLEAN_OK) 
                                || event.getType().equals(BusEvent.Type.CLEAN_ERROR)
                                || event.getType().equals(BusEvent.Type.CLEAN_ABORTED)
                    )
                    .map(
                        event -> event.get()
                    )
                    .subscribe(
                        node -> sendNotification(node)
                    );
        }
        
        log.debug("[gcm] subbscribed !");
    }

    private Bus<Dag.Node, Scope> getBusFromGoogleCloudMessaging(String dagName, String scope) {
        throw new UnsupportedOperationException(); 
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // With no subscription there is nothing to dispose of and nothing is logged.
        if (subscription != null) {
            subscription.dispose();
            log.debug("[gcm] unsubscribed !");
        }
    }
    
    /**
     * The text is the node name with a leading space and " @ travis" after it, so node "api" gives
     * " api @ travis".
     */
    void sendNotification(Dag.Node node) {
        StringBuilder sb=new StringBuilder();
        sb.append(" ");
        sb.append(node.getName());
        sb.append(" @ ");
        sb.append("travis");
        String message = sb.toString();
        log.debug("[gcm] sending notification {} for node {} to google cloud messaging", message, node.getName());
        
        try {
            GCMMessage msg = new GCMMessage(new GCMMessage.Data(message));
            
            // serialize message
            String gcmMessageAsString = mapper.writeValueAsString(msg);
            
            // send the message
            URL url = new URL("https://android.googleapis.com/gcm/send");
            // The URL uses https, and the connection it returns is still an HttpURLConnection, so
            // the cast holds.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
 
            // The header value is "key=" followed by the decrypted key.
            conn.setRequestProperty("Authorization", new StringBuilder().append("key=").append(googleCloudMessagingAPIKey).toString());
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
 
            conn.setRequestMethod("POST");
            // setDoOutput must be true before getOutputStream can be used to write the body.
            conn.setDoOutput(true);
 
            // send notification
            try (OutputStream outputStream = conn.getOutputStream()) {
                outputStream.write(gcmMessageAsString.getBytes(StandardCharsets.UTF_8));
            }
 
            // read response
            String responseText;
            // Reading the response completes the exchange; an HTTP error status makes
            // getInputStream throw IOException, which lands in the catch below.
            try (InputStream inputStream = conn.getInputStream()) {
                responseText = CharStreams.toString((new InputStreamReader(inputStream)));
            }
 
            log.debug("[gcm] Check your device/emulator for notification or logcat for confirmation of the receipt of the GCM message. GCM Response text is {}", responseText);
        } catch (IOException e) {
            // The failure is printed and swallowed, so the bus subscription stays alive for later
            // nodes.
            e.printStackTrace();
        }
    }
    
    /**
     * Jackson writes this as {"to":"/topics/global","data":{"message":" api @ travis"}} for node
     * "api".
     */
    private static class GCMMessage {
        @JsonProperty
        private final String to = "/topics/global";
        
        @JsonProperty
        private Data data;
    
        public GCMMessage() {
        }
        
        public GCMMessage(Data data) {
            this.data = data;
        }
    
        private static class Data {
            @JsonProperty
            private String message;
            
            public Data() {
            }
    
            public Data(String message) {
                this.message = message;
            }
        }
    }
}
