/*
 * Relays each text message posted to the live-show path back out to the browsers connected there,
 * logging the connection lifecycle on the way. Because the class is a singleton, one instance
 * serves every client. An inbound message passes through BuildHubCodec.decode and is logged and
 * returned by onMessage; Atmosphere then encodes the returned value and broadcasts it. The other
 * handlers only log.
 */
package net.veltano.neo.buildhub.web.atmosphere;

import java.io.IOException;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.Heartbeat;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Ready;
import org.atmosphere.config.service.Singleton;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.BroadcasterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for relaying the string messages sent to /hub/_live_show_
 * to the connected browsers.
 */
@Singleton
@ManagedService(
        path = "/hub/_live_show_",
        atmosphereConfig = "org.atmosphere.cpr.CometSupport.maxInactiveActivity=120000")
public class BuildHubSocket {
    private static final Logger log = LoggerFactory.getLogger(BuildHubSocket.class);
    
    @Heartbeat
    public void onHeartbeat(final AtmosphereResourceEvent event) {
         log.info("Heartbeat send by {}", event.getResource());
    }

    /**
     * Invoked when the connection as been fully established and suspended, e.g ready for receiving messages.
     * The client resource is accessed via injection. 
     * 
     * @throws IOException 
     */
    @Ready
    public void onReady(AtmosphereResource resource) throws IOException {
        BroadcasterFactory broadcasterFactory = resource.getAtmosphereConfig().getBroadcasterFactory();
        log.info("onReady: browser {} connected.", resource.uuid());
        log.info("onReady: broadcasters are {}", broadcasterFactory.lookupAll().toString());
    }
    
    
    
    @Disconnect
    public void onDisconnect(AtmosphereResourceEvent event) {

        // Only cancelled and client-closed disconnects are logged; any other disconnect passes
        // without a trace.
        if (event.isCancelled()) {
            log.info("onDisconnect: Browser {} unexpectedly disconnected", event.getResource().uuid());
        } else if (event.isClosedByClient()) {
            log.info("onDisconnect: Browser {} closed the connection", event.getResource().uuid());
        }
    }
    
    
    @Message(encoders = {BuildHubCodec.class}, decoders = {BuildHubCodec.class})
    public String onMessage(final String buildMessage) throws IOException {
        log.info("onMessage: {}", buildMessage);
        // Returning the message rather than void is what makes Atmosphere broadcast it. With the
        // codec, the text "\"hi\"" arrives here as hi and goes out again as "\"hi\"".
        return buildMessage;
        }
}
