/*
 * Servlet context listener that, at startup, decrypts a push-messaging API key from configuration
 * and subscribes to the node bus. Only `TRAVIS_OK` and `TRAVIS_ERROR` events pass through. Each
 * one is turned into a short text and posted as JSON to Google Cloud Messaging for the global
 * topic. Shutdown drops the subscription. Failures while loading the key or making the HTTP call
 * are printed and swallowed, so neither stops the application.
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
	private final static Logger log = LoggerFactory.getLogger("net.veltano.neo.dagr.mobile");
	
	/**
	 * Created in `contextInitialized`; `sendNotification` depends on it being set first.
	 */
	private ObjectMapper mapper;
	/**
	 * Stays null if decryption throws, in which case the header below is built from the text null.
	 */
	private String googleCloudMessagingAPIKey;
	private Subscription subscription;

	@Inject
	private Bus<Node> bus;

	@Inject
	Codec codec;
	
    public Listener() throws Exception {
    	
    }
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
    	mapper = new ObjectMapper();
      	
    	try {
			// get api key from configuration
	        DagrConfig configuration = ConfigRegistry.getConfig(DagrConfig.class);
	        String encryptedKey = configuration.getEncryptedGoogleCloudMessagingAPIKey();
			googleCloudMessagingAPIKey = codec.decrypt(encryptedKey.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	// With no scheduler, `sendNotification` and its blocking HTTP call run inside the bus's
    	// `send` call.
    	subscription = bus.toObservable()
        	.filter( (nodeevent) -> nodeevent.getType().equals(BusEvent.Type.TRAVIS_OK) || nodeevent.getType().equals(BusEvent.Type.TRAVIS_ERROR) )
            .map( (nodeevent) -> nodeevent.get() )
            .subscribe( ( node ) -> { sendNotification(node); } );
    	
    	log.debug("[gcm] subbscribed !");
    }
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    	// Null when startup never reached the subscribe step.
    	if ( subscription != null ) {
    		subscription.unsubscribe();
    		log.debug("[gcm] unsubscribed !");
    	}
    }
    
    void sendNotification(Node node) {

    	StringBuilder sb = new StringBuilder();
    	// For a node in state `CLEAN` named api the message is "CLEAN api @ travis".
    	sb.append(node.getState().toString());
    	sb.append(" ");
    	sb.append(node.getName());
    	sb.append(" @ ");
    	sb.append("travis");
    	
    	String message = sb.toString();
    	
    	log.debug("[gcm] sending notification {} for node {} to google cloud messaging", message, node.getName());
    	
    	// send GCM notification to all clients on topic /topics/global
        try {
            GCMMessage msg = new GCMMessage(new Data(message));
            // Jackson writes the annotated fields, giving an object with a `to` field and a `data`
            // object holding `message`.
            String gcmMessageAsString = mapper.writeValueAsString(msg);

            URL url = new URL("https://android.googleapis.com/gcm/send");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", "key=" + googleCloudMessagingAPIKey);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestMethod("POST");
            // Must be set before `getOutputStream` so the connection accepts a request body.
            conn.setDoOutput(true);
            try (OutputStream outputStream = conn.getOutputStream()) {
                outputStream.write(gcmMessageAsString.getBytes(StandardCharsets.UTF_8));
            }
            String responseText;
            // For an error HTTP status this throws `IOException`, which the catch below prints.
            try (InputStream inputStream = conn.getInputStream()) {
                // The reader uses the platform default charset.
                responseText = CharStreams.toString(new InputStreamReader(inputStream));
            }
            log.debug(
            	"[gcm] " +
            	"Check your device/emulator for notification or logcat for confirmation of the receipt of the GCM message. " +
            	"GCM Response text is {}", responseText );
        } catch ( IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument constructors let Jackson create these types.
     */
    private static class GCMMessage {

        @JsonProperty
        private final String to = "/topics/global";

        @JsonProperty
        private Data data;

        public GCMMessage() {}

        public GCMMessage(Data data) {
        	this.data = data;
        }
    }

    private static class Data {
        @JsonProperty
        private String message;

        public Data() {}

        public Data(String message) {
        	this.message = message;
        }
    }
}
