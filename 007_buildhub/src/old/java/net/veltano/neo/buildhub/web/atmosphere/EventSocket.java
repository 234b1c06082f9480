/*
 * Serves one WebSocket or Comet channel per build, where the path segment becomes the broadcaster
 * id. onReady turns that id into a UUID and resolves the build through the shared hub. After that,
 * each decoded Event is added to the build, and the build is saved when a "close" event arrives.
 * Each instance keeps its own build and broadcaster factory, set by the first onReady call.
 */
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
 * WebSocket
 * Manages the events sent for one build
 *
 */
@ManagedService(path="{buildId: [\\-a-zA-Z_0-9]+}", atmosphereConfig="org.atmosphere.cpr.CometSupport.maxInactiveActivity=120000")
public class EventSocket {

    private static final Logger log = LoggerFactory.getLogger(EventSocket.class);

    private final BuildHub      hub;

    /**
     * Stays null until onReady runs, and onMessage ignores events until then.
     */
    private       Build         build;

    private BroadcasterFactory broadcasterFactory;

    public EventSocket() throws IOException {
        hub = LAffreuxSingleton.getInstance();
    }

    @Heartbeat
    public void onHeartbeat(final AtmosphereResourceEvent event) {
        log.info("Heartbeat send by {}", event.getResource());
    }

    @Ready
    public void onReady(final AtmosphereResource resource) throws IOException {
        log.info("Browser {} connected. Broadcaster.id = {}", resource.uuid(), resource.getBroadcaster().getID());
        // Only the first ready resource resolves the build and factory; later connections on the
        // same instance reuse them.
        if (build == null) {
            // The broadcaster id is the path segment matched by the @ManagedService pattern.
            UUID buildId = BuildSerializer.uuidFromString(resource.getBroadcaster().getID());
            build = hub.getOrCreateBuild(buildId);
            broadcasterFactory = resource.getAtmosphereConfig().getBroadcasterFactory();
        }
        log.info("resource.getAtmosphereConfig().getBroadcasterFactory() is {}", broadcasterFactory);
    }

    @Disconnect
    public void onDisconnect(final AtmosphereResourceEvent event) throws IOException {
        if (event.isCancelled()) {
            log.info("Browser {} unexpectedly disconnected", event.getResource().uuid());
        } else if (event.isClosedByClient()) {
            log.info("Browser {} closed the connection", event.getResource().uuid());
        }
    }

    @Message(encoders = EventCodec.class, decoders = EventCodec.class)
    public Event onMessage(Event event) throws IOException {
        if (build != null) {

            build.add(event);

            // An event with key "close" saves the whole build, including every event added before
            // it.
            if (event.getKey().equals("close")) {
                hub.writeBuild(build);
            }
        }

        log.debug("just send {}", event);
        // The returned event is encoded with EventCodec and broadcast to the clients on this
        // broadcaster.
        return event;
    }
}
