/*
 * Keeps each DAG node's cleaner state for one scope in step with bus traffic and passes node
 * events on to subscribers. send maps the event type to a node state and writes it into that
 * node's cleaner, taken from the scope's DAG cleaner, when it differs. It then emits one event per
 * node on the subject that toObservable returns. Event types with no mapped state change nothing
 * but are still published.
 */
package net.veltano.neo.dagr;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Collection;

import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeState;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.Dag.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-scope event bus for one DAG: sending updates the given nodes' cleaner state in this
 * scope, then publishes one event per node.
 */
class NodeBus implements Bus<Dag.Node, Scope> {
    private static final Logger LOG = LoggerFactory.getLogger(NodeBus.class);

    /**
     * The serialized subject lets send be called from several threads; PublishSubject delivers only
     * events sent after subscription, with no replay.
     */
    private final Subject<BusEvent<Dag.Node>>                     nodeBus = PublishSubject.<BusEvent<Dag.Node>>create().toSerialized();
    /**
     * Supplies the DAG name for logging and the DAG cleaner, which is looked up by scope on each
     * use.
     */
    private final DagOnSteroids                                   dagOnSteroids;
    private final Scope scope;
    
    NodeBus(DagOnSteroids dagOnSteroids, Scope scope) {
        this.dagOnSteroids = dagOnSteroids;
        this.scope         = scope ;
        LOG.debug("[bus {}] created bus for dag {}", scope, dagOnSteroids.getDag().getName());
    }
    
    @Override
    public Scope getScope() {
        return scope;
    }
    
    @Override
    public void send(BusEvent.Type type, Collection<Node> nodes, String source) {
        try {
            // Each listed type selects one state, for example SMUDGE gives DIRTY and CLEAN_OK
            // gives CLEANED; any other type leaves this null, so no state is written.
            NodeState newState;
            if (type.equals(BusEvent.Type.MAGIC_CLEAN)) {
                newState = NodeState.CLEAN;
            } else if (type.equals(BusEvent.Type.SMUDGE)) {
                newState = NodeState.DIRTY;
            } else if (type.equals(BusEvent.Type.CLEAN_ORDER_OK)) {
                newState = NodeState.CLEANING_ORDERED;
            } else if (type.equals(BusEvent.Type.CLEAN_ORDER_ERROR)) {
                newState = NodeState.UNCLEANABLE;
            } else if (type.equals(BusEvent.Type.CLEAN_STARTED)) {
                newState = NodeState.BEING_CLEANED;
            } else if (type.equals(BusEvent.Type.CLEAN_ERROR)) {
                newState = NodeState.FAIL;
            } else if (type.equals(BusEvent.Type.CLEAN_ABORTED)) {
                newState = NodeState.ABORTED;
            } else if (type.equals(BusEvent.Type.CLEAN_OK)) {
                newState = NodeState.CLEANED;
            } else {
                newState = null;
            }
    
            // An empty collection means nothing is updated or published.
            LOG.debug("[bus {}] got {} nodes in dag '{}'", scope, nodes.size(), dagOnSteroids.getDag().getName());
    
            for (Node node : nodes) {
                NodeState previousState = dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node).getState();
                
                // A state is written only when one is mapped and it differs from the current
                // state, a null current state included; a repeated SMUDGE on a DIRTY node writes
                // nothing.
                if (newState != null && (previousState == null || ! previousState.equals(newState))) {
                    dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node).setState(newState);
                }
                    // This reads the state after any write, so it logs the new value.
                    LOG.debug("[bus {}] about to notify observers that state of node {} ({}) changed from {} to {}", scope, node.getName(), node.getId(), previousState, dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node).getState());
                    // XXX inject Executor here if we need async notifications
                    nodeBus.onNext(new BusEvent<Node>() {
                        public Type getType() {
                            return type;
                        }
    
                        public String getSource() {
                            return source;
                        };
    
                        public Node get() {
                            return node;
                        };
                    });
            }
        } catch (Exception e ) {
            LOG.error("[bus {}] exception {} logged and re-thrown", scope, e.getMessage());
            throw e;
        }
    }
    
    @Override
    public Observable<BusEvent<Node>> toObservable() {
        // Callers get the live subject itself, not a copy of past events.
        return nodeBus;
    }
}
