/*
 * Pushes node changes from the node bus to browsers connected over an Atmosphere websocket at
 * /patata, and echoes back messages the browsers send. The first client to become ready subscribes
 * the bus to its broadcaster. Each node event is then wrapped in a DagSocketMessage, encoded to
 * text and broadcast. onReady and onDisconnect are synchronized on the instance and share the
 * single subscription field, which is cleared on disconnect so that the next ready client
 * subscribes again.
 */
package net.veltano.neo.dagr.websocket;

import java.io.IOException;

import javax.inject.Inject;

import net.veltano.neo.dagr.bus.NodeBusImpl;
import net.veltano.neo.dagr.model.Dag.Node;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.Broadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

@ManagedService(path = "/patata")
public final class DagSocket {
    private static final Logger logger = LoggerFactory.getLogger(DagSocket.class);
    
    /**
     * Null while no client is subscribed; while it is non-null, onReady returns without
     * subscribing.
     */
    private Subscription subscription;
    
    @Inject
    private NodeBusImpl bus;
    
    @Ready
    public final synchronized void onReady(final AtmosphereResource r) {
        logger.info("Browser {} connected. Bus is {}", r.uuid(), bus);
        // There is no type filter, so every node event on the bus is broadcast. Events sent before
        // this point are not delivered. The broadcaster forwards to every resource attached to it,
        // not only to r, so the first browser's subscription serves them all.
        if (subscription != null) {
            return;
        }
        subscription = bus
                        .toObservable()
                        .map(nodeEvent -> nodeEvent.get())
                        .subscribe(    
                            node -> broadcast(     // onNext
                                        r.getBroadcaster(), 
                                        node
                                    ) 
                            );
        logger.debug("[websocket] [broadcaster:#{}] subscribed !", r.getBroadcaster().hashCode());
    }

    /**
     * A new encoder is created for each node. The node is returned, but the subscriber lambda
     * discards the result.
     */
    private Node broadcast(final Broadcaster broadcaster, final Node node) {
        try {
            logger.debug("[websocket] received node '{}' from the bus", node.getName());
            final DagSocketMessage dagSocketMessage = new DagSocketMessage();
            dagSocketMessage.setNode(node);
            final DagSocketMessageEncoderDecoder encoder = new DagSocketMessageEncoderDecoder();
            String encoded = encoder.encode(dagSocketMessage);
            logger.debug("[websocket] [broadcaster:#{}] about to broadcast: |{}|", broadcaster.hashCode(), encoded);
            broadcaster.broadcast(encoded);
            return node;
        } catch (Exception e) {
            // Logs the failure, then rethrows it so it propagates into the bus subscription
            // instead of being silenced.
            logger.error("[websocket] exception {} logged and re-thrown", e.getMessage());
            System.err.println("[websocket] exception "+e.getMessage()+"logged and re-thrown");
            throw e;
        }
    }
    
    @Disconnect
    public final synchronized void onDisconnect(AtmosphereResourceEvent event) {
        // This stops broadcasting bus events once at most this client is left on the broadcaster.
        if (subscription != null && event.getResource().getBroadcaster().getAtmosphereResources().size() < 2) {
            subscription.unsubscribe();
            // Clearing the field lets the next client that becomes ready subscribe again.
            subscription = null;
            logger.debug("[websocket] [broadcaster:#{}] usubscribed !", event.getResource().getBroadcaster().hashCode());
        }
        // Cancelled and client-closed disconnects are logged separately; other disconnect causes
        // are not logged.
        if (event.isCancelled()) {
            logger.info(
                    "Client {} cancelled the connection",
                    event.getResource().uuid());
        } else if (event.isClosedByClient()) {
            logger.info("Client {} closed the connection", event.getResource()
                    .uuid());
        }
    }

    /**
     * Incoming text is decoded into a DagSocketMessage, and the returned message is encoded by the
     * same class. The message is returned unchanged.
     */
    @Message(encoders = DagSocketMessageEncoderDecoder.class, decoders = DagSocketMessageEncoderDecoder.class)
    public final DagSocketMessage onMessage(final DagSocketMessage message) throws IOException {
        logger.info("{} is {}", message.getNode().getName(), message.getNode().getState());
        return message;
    }
}
