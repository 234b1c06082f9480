/*
 * Turns build and push notifications into node state changes and republishes them as a stream.
 * send looks up the nodes matching an scm and branch through the injected Dags, moves each one to
 * a state chosen by the event type, and emits one event per node on a shared subject. toObservable
 * exposes that subject to subscribers such as the websocket and mobile notification listeners. The
 * class is a singleton, so every sender and subscriber shares one subject.
 */
package net.veltano.neo.dagr.bus;

import static net.veltano.neo.dagr.bus.BusEvent.Type.*;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.model.Dag.Node;
import net.veltano.neo.dagr.model.Dag.Node.State;

import org.atmosphere.cpr.AtmosphereConfig;
import org.atmosphere.inject.Injectable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

@Singleton
public class NodeBusImpl implements Bus<Node>, Injectable {

    private static final Logger log = LoggerFactory.getLogger(NodeBusImpl.class);
    
    /**
     * SerializedSubject makes concurrent send calls emit one at a time. PublishSubject keeps no
     * history, so a subscriber sees only events sent after it subscribed.
     */
    private final Subject<BusEvent<Node>, BusEvent<Node>> nodeBus = new SerializedSubject<>(PublishSubject.create());
    
    @Inject
    Dags dags;

    /************************************************************************
     * 
     * Bus implementation
     *
     ************************************************************************/
    
    
    /**
     * Hidden constructor
     */
    private NodeBusImpl() {
        log.debug("created bus {} {}", this, nodeBus);
    }
    
    @Override
    public void send(final BusEvent.Type type, final String scm, final String branch ) {
        try {
            // Stays null for types not listed below. In that case nodes keep their state, but an
            // event is still emitted for each of them.
            State newState = null;
            if      ( type.equals(PUSH             ) ) newState = State.DIRTY;
            else if ( type.equals(DEPENDENCY       ) ) newState = State.DIRTY;
            else if ( type.equals(BUILD_STARTED )) {
                newState = State.BEING_CLEANED;
            } else if ( type.equals(BUILD_ERROR   )) {
                newState = State.CLEANING_FAILED;
            } else if ( type.equals(BUILD_OK      )) {
                newState = State.CLEAN;
            } else if ( type.equals(TRAVIS_ERROR   )) {
                newState = State.CLEANING_FAILED;
            } else if ( type.equals(TRAVIS_OK      )) {
                newState = State.CLEAN;
            }
            
            // The event is fanned out to every node matching the pair; an empty list means nothing
            // is emitted.
            final List<Node> nodes = dags.getNodesByScmAndBranch(scm, branch);
            
            log  .debug("[bus] found {} nodes with scm='{}' and branch='{}'",nodes.size(),scm,branch);
            
            for ( final Node node : nodes) {
                final State previousState = node.getState();
                // State changes only when there is a new state and the node already holds a
                // different, non-null one. For example, PUSH on a CLEAN node sets DIRTY, while
                // PUSH on a DIRTY node, or on a node whose state is null, leaves it unchanged.
                if ( newState != null && previousState != null && ! previousState.equals(newState) ) {
                    node.setState(newState);
                }
                log  .debug("[bus] notiying observers that state of node {} ({}) changed from {} to {}", node.getName(), node.getId(), previousState, node.getState());
                // The event carries the original type rather than the state, so subscribers filter
                // on type. PublishSubject calls its subscribers on this thread before the loop
                // moves on to the next node.
                nodeBus.onNext(
                    new BusEvent<Node>()  {
                        @Override 
                        public Type getType() { 
                            return type; 
                        }
                        
                        @Override 
                        public Node get() { 
                            return node; 
                        }
                    }
                );
            }
        } catch (Exception e) {
            // The exception is logged and rethrown, so the caller sees the failure. Events for
            // nodes handled before it have already been emitted.
            log.error("[bus] exception {} logged and re-thrown", e.getMessage());
            System.err.println("[bus] exception "+e.getMessage()+"logged and re-thrown");
            throw e;
        }
    }

    @Override
    public Observable<BusEvent<Node>> toObservable() {
        return nodeBus;
    }
    
    /************************************************************************
     * 
     * Injectable implementation
     *
     ************************************************************************/
    
    @Override
    public Object injectable(AtmosphereConfig config) {
        return null;
    }


    @Override
    public boolean supportedType(java.lang.reflect.Type type) {
        return false;
    }

    
    
}
