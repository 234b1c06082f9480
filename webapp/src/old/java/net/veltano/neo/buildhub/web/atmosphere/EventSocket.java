package net.veltano.neo.buildhub.web.atmosphere;

import java.io.IOException;
import java.util.UUID;

import net.veltano.neo.buildhub.BuildHub;
import net.veltano.neo.buildhub.LAffreuxSingleton;
import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.core.model.Event;
import net.veltano.neo.buildhub.neo.document.BuildSerializer;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.Heartbeat;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.BroadcasterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for dispatching {@link Event} messages of a build. 
 * 
 * The build is identified by the broadcaster id; each received event is added to it,
 * and the build is written by the {@link BuildHub} when a "close" event arrives.
 */
@ManagedService(
        path = "{buildId: [\\-a-zA-Z_0-9]+}",
        atmosphereConfig = "org.atmosphere.cpr.CometSupport.maxInactiveActivity=120000")
public class EventSocket {

    private static final Logger log = LoggerFactory.getLogger(EventSocket.class);
    /**
     * The hub is fetched once, when the instance is created.
     */
    private final BuildHub hub = LAffreuxSingleton.getInstance();
    /**
     * Set on the first ready connection and reused by later connections handled by the same
     * instance.
     */
    private Build build;
    private BroadcasterFactory broadcasterFactory;
    
    public EventSocket() throws IOException {
    }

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
    public synchronized void onReady(AtmosphereResource resource) throws IOException {
        log.info("Browser {} connected. Broadcaster.id = {}", resource.uuid(), resource.getBroadcaster().getID());
        
        // The broadcaster id is the buildId path segment and must parse as a UUID; only the first
        // connection resolves the build.
        if (build == null) {
            UUID buildId = BuildSerializer.uuidFromString(resource.getBroadcaster().getID());
            build = hub.getOrCreateBuild(buildId); 
            broadcasterFactory = resource.getAtmosphereConfig().getBroadcasterFactory();
        }

        log.info("resource.getAtmosphereConfig().getBroadcasterFactory() is {}", broadcasterFactory);
        
    }
    
    
    
    @Disconnect
    public void onDisconnect(AtmosphereResourceEvent event) throws IOException {

        if (event.isCancelled()) {
            log.info("Browser {} unexpectedly disconnected", event.getResource().uuid());
        } else if (event.isClosedByClient()) {
            log.info("Browser {} closed the connection", event.getResource().uuid());
        }
    }
    
    
    @Message(encoders = {EventCodec.class}, decoders = {EventCodec.class})
    public synchronized Event onMessage(final Event event) throws IOException {
        // Events that arrive before any connection has set the build are relayed but not stored.
        if (build != null) {
            build.add(event);
            // The event is added before this check, so the written build includes the close event
            // itself; only the exact key "close" triggers a write.
            if (event.getKey().equals("close")) {
                hub.writeBuild(build);
            }
        }
        log.info("just send {}", event);
        // The returned event is broadcast to every connection sharing this buildId.
        return event;
        }
}
