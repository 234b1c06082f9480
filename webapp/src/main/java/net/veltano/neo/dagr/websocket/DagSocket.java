/*
 * An Atmosphere managed websocket service whose path holds a dag name and a scope. On ready it
 * resolves the dag and the Scope, then subscribes to the dag's bus for that scope unless a
 * subscription is already held. Each node the bus emits is encoded as a DagSocketMessage and
 * broadcast to the connection's broadcaster. An incoming message that carries a node cleaner has
 * its state copied onto the server's cleaner for the same node and scope, and the message is
 * returned. On disconnect the bus subscription is disposed of once fewer than two resources remain
 * on the broadcaster.
 */
package net.veltano.neo.dagr.websocket;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Collection;

import net.veltano.neo.dagr.DagBerk;
import net.veltano.neo.dagr.DagOnSteroids;
import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.model.Dag;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.PathParam;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.Broadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedService(path = "/patata/{dagName}/patati/{scope}")
public final class DagSocket {
    private static final Logger LOG = LoggerFactory.getLogger(DagSocket.class);
    
    /**
     * Both path segments are filled by Atmosphere from the request path.
     */
    @PathParam("dagName")
    private  String                          dagName;
    @PathParam("scope")
    private  String                          scopeAsAString;
    /**
     * scope and dagOnSteroids are set in onReady, and onMessage and broadcast rely on that.
     */
    private  Scope                           scope;
    private  DagOnSteroids                   dagOnSteroids;
    private  Disposable                      subscription;
    /**
     * Guards the check-then-subscribe on subscription in onReady.
     */
    private final Object lock = new Object();
    
    @Ready
    public final void onReady(final AtmosphereResource r) {

        // A missing path segment aborts the connection before any lookup.
        if (dagName == null) throw new RuntimeException("@PathParam(\"dagName\") is " + dagName);
        if (scopeAsAString == null) throw new RuntimeException("@PathParam(\"scope\") is " + scopeAsAString);
        // The session has just been created.
        String[] both = DagOnSteroids.parseName(dagName);
        // Dags comes from a static field on DagBerk, not from injection.
        Dags  dags = DagBerk.PROFOND_DESESPOIR.getDags();
        // Only the first element from parseName names the dag here, while the bus lookup below
        // passes the whole dagName.
        dagOnSteroids = dags.getDagOnSteroids(both[0]);
        if (dagOnSteroids==null) throw new RuntimeException("dag /"+dagName+"/ not found");
        
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
        // Scope constant.
        scope = Scope.valueOf(scopeAsAString);

        // Checking and subscribing under one lock means two readies racing on this instance create
        // only one subscription.
        synchronized(lock) {
            if (subscription==null) {
                final Bus<Dag.Node, Scope>  bus = dags.getBus(dagName, scope);

                // Without a bus the client stays connected but never receives a broadcast.
                if (bus==null) {
                    LOG.warn("[websocket {}] no bus for dag {} {}", scopeAsAString, dagName, dagOnSteroids);
                } else {   
                    // The broadcaster of the resource that subscribed is captured, and every
                    // broadcast goes through it to all of its resources.
                    subscription = bus
                        .toObservable()
                        .map(event -> 
                            event.get()
                        )
                        .subscribe( node -> 
                            broadcast(r.getBroadcaster(), node)
                        ); 
                    LOG.debug("[websocket {}] [broadcaster:#{}] subscribed - browser {} connected to dag {}", scopeAsAString, r.getBroadcaster().getID(), r.uuid(), dagOnSteroids);
                }
            }
        }
    }

    @Disconnect
    public final void onDisconnect(final AtmosphereResourceEvent event) {
        
        // unsubscribe from the bus when at most one resource is left on the broadcaster
        Collection<AtmosphereResource> atmosphereResources = event.getResource().getBroadcaster().getAtmosphereResources();
        // Setting the field to null afterwards lets the next onReady subscribe again.
        if ( atmosphereResources.size() < 2  &&  subscription != null ) {
            synchronized(subscription) {
                subscription.dispose();
                subscription = null;
            }
            LOG.debug("[websocket {}] [broadcaster:#{}] unsubscribed !", scopeAsAString, event.getResource().getBroadcaster().getID());
        }

        // Disconnects that are neither cancelled nor closed by the client are not logged.
        if (event.isCancelled()) {
            LOG.info("[websocket {}] Client {} cancelled the connection", scopeAsAString, event.getResource().uuid());
        } else if (event.isClosedByClient()) {
            LOG.info("[websocket {}] Client {} closed the connection", scopeAsAString, event.getResource().uuid());
        }
    }

    @Message(encoders = {DagSocketMessageEncoderDecoder.class}, decoders = {DagSocketMessageEncoderDecoder.class})
    public final DagSocketMessage onMessage(DagSocketMessage message) throws IOException {
        // Echo the client message
        final DagOnSteroids.NodeCleaner       nodeCleaner     = message.getNodeCleaner();
        // A message without a cleaner changes nothing and is returned as it came.
        if (nodeCleaner == null) {
            LOG.info("[websocket {}] in dag /{}/, kein node", scopeAsAString, dagName);
        } else {
            LOG.info("[websocket {}] in dag /{}/, node /{}/ has state /{}/ ", scopeAsAString, dagName, message.getNodeCleaner().getNode().getName(), message.getNodeCleaner().getState());
            // Only the state is copied; the server's cleaner for this node and scope keeps its
            // other fields.
            DagOnSteroids.NodeCleaner existing = dagOnSteroids.getDagCleaner(scope).getNodeCleaner(message.getNodeCleaner().getNode());
            existing.setState(message.getNodeCleaner().getState());
        }
        return message;
    }

    private Dag.Node broadcast(final Broadcaster broadcaster, final Dag.Node node) {
        try {
            LOG.info("[websocket {}] received node '{}' from the bus", scopeAsAString, node.getName());
            final    DagSocketMessage                    dagSocketMessage;
                     String                              encoded;
            // VirtualNodeZero maps to flag TRUE and VirtualNodeInfinity to FALSE, both without a
            // cleaner; any other node gets a null flag and its cleaner in this scope.
            if ( node instanceof Dag.VirtualNodeZero ) {
               dagSocketMessage                        = new DagSocketMessage(Boolean.TRUE, scope);
            } else
            if ( node instanceof Dag.VirtualNodeInfinity ) {
               dagSocketMessage                        = new DagSocketMessage(Boolean.FALSE, scope);
            } else {
               dagSocketMessage                        = new DagSocketMessage(null, scope, dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node));
            }
            // A fresh encoder is built for each node.
            DagSocketMessageEncoderDecoder codec       = new DagSocketMessageEncoderDecoder();
                                           encoded     = codec.encode(dagSocketMessage);
            LOG.debug("[websocket {}] [broadcaster:#{}] about to broadcast: |{}|", scopeAsAString, broadcaster.hashCode(), encoded);
            broadcaster.broadcast(encoded);
            return node;
        } catch ( Exception e ) {
            // Only the message is logged; the exception then propagates back into the bus
            // subscription's callback.
            LOG.error("[websocket {}] exception /{}/ logged and re-thrown", scopeAsAString, e.getMessage());
            throw e;
        }
    }

}
