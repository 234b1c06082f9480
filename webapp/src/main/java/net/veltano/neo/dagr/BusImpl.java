/*
 * Publishes node state-change events for one scope of one DAG over an RxJava PublishSubject,
 * storing each node's new cleaning state in the DAG's per-scope node cleaners before emitting. A
 * send call maps the event type to a NodeState. It emits one event per node whose state actually
 * changes. An INITIALIZE or TERMINATE with no nodes instead emits a single event carrying a
 * virtual node. Subscribers obtained through toObservable receive only events sent after they
 * subscribe.
 */
package net.veltano.neo.dagr;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Collection;

import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeState;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.bus.BusEvent.Type;
import net.veltano.neo.dagr.model.Dag.Node;
import net.veltano.neo.dagr.model.Dag.VirtualNode;
import net.veltano.neo.dagr.model.Dag.VirtualNodeInfinity;
import net.veltano.neo.dagr.model.Dag.VirtualNodeZero;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BusImpl implements Bus<Node, Scope> {
    
    private final static Logger LOG = LoggerFactory.getLogger(BusImpl.class);
    /**
     * Hot subject: events sent while nobody is subscribed are not replayed to later subscribers.
     */
    private final        Subject<BusEvent<Node>> nodeBus;
    private final        DagOnSteroids dagOnSteroids;
    private final        Scope scope;
    
    BusImpl(final DagOnSteroids dagOnSteroids, final Scope scope) {
        nodeBus         = PublishSubject.create();
        this.dagOnSteroids = dagOnSteroids;
        this.scope      = scope;
        LOG.debug("[bus {}] created bus for dag {}", scope, dagOnSteroids.getDag().getName());
    }
    
    @Override
    public Scope getScope() {
        return scope;
    }
    
    @Override
    public void send(final Type type, final Collection<Node> nodes, final String source) {
        try {
            // The regular branch runs unless nodes is empty and the type is INITIALIZE or
            // TERMINATE. An INITIALIZE with nodes maps to UNKNOWN below, and any other type with
            // no nodes emits nothing.
            if ((!nodes.isEmpty() || !(type.equals(Type.INITIALIZE) || type.equals(Type.TERMINATE)))) {
                final NodeState newState;
                // Each lifecycle event type fixes a target state, e.g. CLEAN_STARTED sets
                // BEING_CLEANED and CLEAN_OK sets CLEANED. Types not listed, including INITIALIZE
                // and TERMINATE with nodes, fall through to UNKNOWN.
                if        (type.equals(Type.MAGIC_CLEAN      )) { newState = NodeState.CLEAN            ;
                } else if (type.equals(Type.SMUDGE           )) { newState = NodeState.DIRTY            ;
                } else if (type.equals(Type.CLEAN_ORDER_OK   )) { newState = NodeState.CLEANING_ORDERED ;
                } else if (type.equals(Type.CLEAN_ORDER_ERROR)) { newState = NodeState.UNCLEANABLE      ;
                } else if (type.equals(Type.CLEAN_STARTED    )) { newState = NodeState.BEING_CLEANED    ;
                } else if (type.equals(Type.CLEAN_ERROR      )) { newState = NodeState.FAIL             ;
                } else if (type.equals(Type.CLEAN_ABORTED    )) { newState = NodeState.ABORTED          ;
                } else if (type.equals(Type.CLEAN_OK         )) { newState = NodeState.CLEANED          ;
                } else if (type.equals(Type.STATE_CHANGE_HACK)) { newState = null                       ; // set by the sender
                } else newState = NodeState.UNKNOWN;
                
                for (Node node : nodes) {

                    // The previous state is read from this bus's own scope, so the same node can
                    // hold different states in different scopes.
                    final NodeState previousState = dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node).getState();
                    
                    // A repeated event with the same state emits nothing (STATE_CHANGE_HACK always
                    // emits: its sender has set the state). The state is stored
                    // before onNext so that observers reading it see the new value.
                    if (newState == null || previousState == null || !previousState.equals(newState)) {
                        if (newState != null) dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node).setState(newState);
                        // The "to" state is re-read after the store, so for STATE_CHANGE_HACK it
                        // logs the state the sender set.
                        LOG.debug("[bus {}:{}] about to notify observers that state of node /{}/ with id {} has changed from {} to {} due to event {} from source \"{}\"", 
                            dagOnSteroids.getDag().getName(), scope, node.getName(), node.getId(), previousState, dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node).getState(), type, source);
                        // Each event captures its own node from the loop, so observers get one
                        // event per changed node, in collection order.
                        nodeBus.onNext(
                            new BusEvent<Node>() {
                                @Override public Type   getType() {return type;}
                                @Override public String getSource() {return source;}
                               @Override public Node   get() {return node;}
                            }
                        );
                    }
                }
            }
            else {
                // INITIALIZE is marked with a VirtualNodeZero and TERMINATE with a
                // VirtualNodeInfinity, letting observers tell start from end without any real
                // node.
                final VirtualNode vNode = type.equals(Type.INITIALIZE) ? new VirtualNodeZero() : new VirtualNodeInfinity(); 
                nodeBus.onNext(
                    new BusEvent<Node>() {
                        @Override public Type   getType() {return type;}
                        @Override public String getSource() {return source;}
                        @Override public Node   get() {return vNode;}
                    }
                );
            }
        } catch (Exception e) {
            // Failures are logged with DAG name, scope, type, nodes and source, then rethrown
            // unchanged to the caller.
            LOG.error("[bus {}:{}] exception {} logged and re-thrown - type: {}, nodes: {}, source: {}", 
                dagOnSteroids.getDag().getName(), scope, e.getMessage(), type, nodes, source);
            throw e;
        }
    }
    
    @Override
    public Observable<BusEvent<Node>> toObservable() {
        return nodeBus;
    }
    
}
