/*
 * Atmosphere managed service on /patata that pushes every node event from the bus to connected
 * browsers as encoded text. The ready and disconnect handlers are synchronized on the instance and
 * share one subscription field. That field is set by the first ready browser and cleared on
 * disconnect once the broadcaster is nearly empty. Messages sent by a browser are decoded, logged
 * and returned unchanged.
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
	
	@Inject
	private NodeBusImpl bus;

	/**
	 * Null while no bus subscription is active.
	 */
	private Subscription subscription;

	@Ready
	public final synchronized void onReady(final AtmosphereResource r) {

		logger.info("Browser {} connected. Bus is {}", r.uuid(), bus);

		// Events go to this resource's broadcaster, shared by every browser on the path, until
		// onDisconnect unsubscribes; so only the first browser subscribes.
		if (subscription != null) {
			return;
		}
		// No filter, so events of every type are forwarded, unlike the push listener.
		subscription = bus.toObservable()
            .map( (nodeevent) -> nodeevent.get() )
            .subscribe( ( node ) -> { broadcast(r.getBroadcaster(), node); } )
            ;

    	logger.debug("[websocket] " + "[broadcaster:#" + r.getBroadcaster().hashCode() + "] subscribed !");
	}

	/**
	 * Builds a new encoder for each node and returns the node unchanged.
	 */
	private Node broadcast(Broadcaster broadcaster, Node node) {
		try {
			logger.debug("[websocket] received node '{}' from the bus", node.getName());

			DagSocketMessage dagSocketMessage = new DagSocketMessage();
			dagSocketMessage.setNode(node);

			DagSocketMessageEncoderDecoder encoder = new DagSocketMessageEncoderDecoder();

			String encoded = encoder.encode(dagSocketMessage);

			logger.debug("[websocket] [broadcaster:#{}] about to broadcast: |{}|", broadcaster.hashCode(), encoded);

			broadcaster.broadcast(encoded);

			return node;

		} catch (Exception e) {
    		logger.error("[websocket] exception {} logged and re-thrown", e.getMessage());
    		System.err.println("[websocket] exception " + e.getMessage() + "logged and re-thrown");
    		// Compiles only because nothing in the try block throws a checked exception.
    		throw e;
    	}
	}
	
	@Disconnect
	public final synchronized void onDisconnect(AtmosphereResourceEvent event) {
		
		// Unsubscribes once at most this browser is left on the broadcaster.
		if (subscription != null && event.getResource().getBroadcaster().getAtmosphereResources().size() < 2) {
			subscription.unsubscribe();
			// Cleared so that the next browser to connect subscribes again.
			subscription = null;

	    	logger.debug("[websocket] [broadcaster:#{}] usubscribed !", event.getResource().getBroadcaster().hashCode());
		}

    	if (event.isCancelled()) {
			logger.info("Client {} cancelled the connection", event.getResource().uuid());
			
		} else if (event.isClosedByClient()) {
			logger.info("Client {} closed the connection", event.getResource().uuid());
		}
	}

	/**
	 * The same object is returned, so it goes back out through the encoder named here.
	 */
	@Message(encoders = DagSocketMessageEncoderDecoder.class, decoders = DagSocketMessageEncoderDecoder.class)
	public final DagSocketMessage onMessage(DagSocketMessage message) throws IOException {
		logger.info("{} is {}", message.getNode().getName(), message.getNode().getState());
		return message;
	}
	
}
