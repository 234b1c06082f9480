/*
 * Handles a websocket per build, the build id being the path segment. onReady binds the build
 * through the hub, onMessage adds each decoded event to it and returns the event for broadcast,
 * and onDisconnect writes the build unless a writeOnClose event turned that off, then broadcasts a
 * "written" event or the exception name.
 */
package net.veltano.neo.buildhub.web.atmosphere;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.atmosphere.cpr.Broadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The path pattern allows letters, digits, hyphen and underscore; that segment becomes the
 * broadcaster ID parsed as a UUID in onReady. The inactivity limit is 120000 ms, two minutes.
 */
@ManagedService(path = "{buildId: [\\-a-zA-Z_0-9]+}", atmosphereConfig = "org.atmosphere.cpr.CometSupport.maxInactiveActivity=120000")
public class EventSocket {

    private static final Logger log = LoggerFactory.getLogger(EventSocket.class);

    private final BuildHub hub;

    /**
     * Null until onReady; volatile because callbacks may run on different threads.
     */
    private volatile Build build = null;

    /*
     * Whether the build is written when the client disconnects; set by a
     * "writeOnClose" event.
     */
    private volatile AtomicBoolean writeOnClose = new AtomicBoolean(true);

    /**
     * An IOException while the hub is first created fails construction of the socket.
     */
    public EventSocket() throws IOException {
        hub = LAffreuxSingleton.getInstance();
    }

    @Heartbeat
    public void onHeartbeat(AtmosphereResourceEvent event) { 
        log.info("[websocket] Heartbeat send by {}", event.getResource());  
    }

    @Ready
    public void onReady(AtmosphereResource resource) throws IOException {
        log.info("[websocket] Client {} connected to build {}", 
                resource.uuid(),
                resource.getBroadcaster().getID());
        UUID buildId = BuildSerializer.uuidFromString(resource.getBroadcaster().getID());
        // Once a build is bound it is kept; a ready call for another id is only logged at debug.
        if (build != null && build.getId() != null) { 
            if (!build.getId().equals(buildId)) {
                log.debug("[websocket] this should never happen, no ? build.uuid {} !~= {} resource.getBroadcaster().getID",buildId,resource.getBroadcaster().getID());
            }
        } else {
            build = hub.getOrCreateBuild(buildId);
        }
    }
    

    @Message(encoders = EventCodec.class, decoders = EventCodec.class)
    public Event onMessage(Event event) throws IOException {
        // Events that arrive before onReady are not recorded but are still returned.
        if (build != null) {
            build.add(event);
        }
        if (event.getKey().equals("writeOnClose")) {
            // Boolean.valueOf gives true only for "true" in any case: "TRUE" keeps writing on,
            // while "yes", "1" or null turns it off. The event has already been added to the
            // build.
            writeOnClose.set(Boolean.valueOf(event.getValue()));
        }
        // Atmosphere broadcasts the returned event, encoded with EventCodec, to the build's
        // broadcaster.
        return event;
    }

    @Disconnect
    public void onDisconnect(AtmosphereResourceEvent event) throws IOException {
        // Read first: Atmosphere may destroy the event (it drops its resource) while the build is written.
        Broadcaster broadcaster = event.broadcaster();
        String resourceUuid = event.getResource().uuid();
        // With writing turned off, no bound build or a readonly build, nothing is written or
        // broadcast.
        if (writeOnClose.get() && build != null && !build.isReadonly()) {
            UUID buildId = build.getId();
            String eventKey = "written";
            String eventValue = buildId.toString();
            try {
                // writeOnClose is true, time to write the build
                hub.writeBuild(build);
                log.info("[websocket] written build {}", buildId);
            }
            catch (IOException e) {
                eventKey = e.getClass().getSimpleName();
                eventValue = e.getMessage();
                log.info("[websocket] exception writing build {}, {} : {}", buildId, eventKey, eventValue);
            }
            // On failure the event key is the exception's simple name and the value its message.
            broadcaster.broadcast(new Event(eventKey, eventValue,null));
        }
        
        String cause;
        // Cancellation is checked first, so it wins when several flags are set.
        if (event.isCancelled()) {
            cause = "cancelled";
        } else if (event.isClosedByApplication()) {
            cause = "closedByAppplication";
        } else if (event.isClosedByClient()) {
            cause = "closedByClient";
        } else {
            cause = "unknown";
        }
        log.info("[websocket] Client {} disconnected, cause: {}, buildId: {}, writeOnClose: {}", 
                resourceUuid, 
                cause,
                build == null ? null : build.getId(),
                writeOnClose);
    }

}
