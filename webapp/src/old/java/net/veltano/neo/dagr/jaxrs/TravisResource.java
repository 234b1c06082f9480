/*
 * Receives build results posted as a form field at /travis/notifications and forwards each one as
 * a push message through Google Cloud Messaging to the /topics/global topic. receiveNotification
 * parses the payload JSON, builds a one-line summary and hands it to sendNotification. That method
 * builds the message body, decrypts the API key from DagrConfig with the codec, and posts the body
 * over HTTPS.
 */
package net.veltano.neo.dagr.jaxrs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr353.JSR353Module;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import net.veltano.neo.dagr.config.DagrConfig;
import net.veltano.neo.dagr.crypto.Codec;
import net.veltano.neo.dagr.crypto.CodecPBEWithMD5AndDES;
import net.veltano.neo.geppaequo.config.ConfigRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/travis")
public class TravisResource {
    private static final Logger  log                          = LoggerFactory.getLogger(TravisResource.class);

    private final ObjectMapper mapper = new ObjectMapper();
    private final Codec codec;
    
    public TravisResource() throws IOException {
        // The JSR-353 module lets Jackson read into javax.json's JsonObject, as
        // receiveNotification does.
        mapper.registerModule(new JSR353Module());
        codec = new CodecPBEWithMD5AndDES();
    }

    @POST
    @Path("notifications")
    @Consumes("application/x-www-form-urlencoded")
    public Response receiveNotification(
            @FormParam("payload") String payloadInput)
    throws Exception {

        // The payload must carry status, repository.name and build_url; a missing one makes the
        // getters throw and the request fails.
        JsonObject payload = mapper.readValue(payloadInput, JsonObject.class);

        StringBuilder sb = new StringBuilder();
        // Status 0 means success and any other number failure: {status:1,
        // repository:{name:"dagr"}, build_url:"u"} gives "FAILURE dagr @ u".
        sb.append(payload.getInt("status") == 0 ? "SUCCESS" : "FAILURE");
        sb.append(" ");
        sb.append(payload.getJsonObject("repository").getString("name"));
        sb.append(" @ ");
        sb.append(payload.getString("build_url"));

        sendNotification(sb.toString());
        
        // Answers 204 only when sending succeeded; a failed send throws out of this method.
        return Response
                .noContent()
                .build();
    }

    /**
     * Use Google Cloud Messaging to send out an Android push notification.
     * 
     * This implementation sends the message to the /topics/global topic,
     * authenticated with the decrypted API key from the configuration.
     */
    void sendNotification(String message) throws Exception {
        try {
            GCMMessage msg = new GCMMessage(new GCMMessage.Data(message));
            
            // Serializes to {"to":"/topics/global","data":{"message":...}}; the read-back copy is
            // only printed.
            String msgAsString = mapper.writeValueAsString(msg);
            System.out.println("======= message:");
            System.out.println( msgAsString );
            GCMMessage readBack = mapper.readValue(msgAsString, GCMMessage.class);
            System.out.println( readBack );

            DagrConfig config = ConfigRegistry.getConfig(DagrConfig.class);
            
            String encryptedGoogleCloudMessagingAPIKey = config.getEncryptedGoogleCloudMessagingAPIKey();
            // The key is kept encrypted in the configuration and decrypted on every send.
            String googleCloudMessagingAPIKey = codec.decrypt(encryptedGoogleCloudMessagingAPIKey.toCharArray()) ;
            
            URL url = new URL("https://android.googleapis.com/gcm/send");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // The Authorization header is "key=" followed by the decrypted key.
            conn.setRequestProperty("Authorization",     "key=" + googleCloudMessagingAPIKey);
            conn.setRequestProperty("Content-Type",      "application/json; charset=utf-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // The body must be written before getInputStream, which completes the exchange.
            try (OutputStream outputStream = conn.getOutputStream()) {//The output stream used to send data.
                outputStream.write( msgAsString.getBytes(StandardCharsets.UTF_8) );
            }

            // Sends the request. An error HTTP status throws IOException here, which is printed
            // below and rethrown.
            String resp;
            try (InputStream inputStream = conn.getInputStream()) {
                resp = CharStreams.toString(new InputStreamReader(inputStream));
            }

            System.out.println("======= response:");
            System.out.println(resp);
            System.out.println("Check your device/emulator for notification or logcat for confirmation of the receipt of the GCM message.");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    private static class GCMMessage {
        @JsonProperty
        private final String   to   = "/topics/global";
        @JsonProperty
        private Data           data;
        
        public GCMMessage(){}
        public GCMMessage(final Data data) { this.data = data; }
        
        private static class Data {
            @JsonProperty
            private String message;
            public Data(){}
            public Data(final String message) { this.message = message; }
        }
    }
}
