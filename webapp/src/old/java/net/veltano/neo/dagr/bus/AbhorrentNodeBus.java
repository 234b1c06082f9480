/*
 * Turns build and push notifications into state changes of DAG nodes and republishes each affected
 * node as an event. send looks up every node matching a repository name and ref, moves each one to
 * the state its event type implies, then emits one event per node on a shared stream. Subscribers
 * reach that stream through toObservable. One lazily created instance holds the stream, so all
 * senders and subscribers share it.
 */
package net.veltano.neo.dagr.bus;

import static net.veltano.neo.dagr.bus.Event.Type.BUILD_ERROR;
import static net.veltano.neo.dagr.bus.Event.Type.BUILD_OK;
import static net.veltano.neo.dagr.bus.Event.Type.BUILD_STARTED;
import static net.veltano.neo.dagr.bus.Event.Type.DEPENDENCY;
import static net.veltano.neo.dagr.bus.Event.Type.PUSH;
import static net.veltano.neo.dagr.bus.Event.Type.TRAVIS_ERROR;
import static net.veltano.neo.dagr.bus.Event.Type.TRAVIS_OK;
import static net.veltano.neo.dagr.model.Dag.Node.State.BEING_CLEANED;
import static net.veltano.neo.dagr.model.Dag.Node.State.CLEAN;
import static net.veltano.neo.dagr.model.Dag.Node.State.CLEANING_FAILED;
import static net.veltano.neo.dagr.model.Dag.Node.State.DIRTY;

import java.util.List;

import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.bus.Event.Type;
import net.veltano.neo.dagr.model.Dag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class AbhorrentNodeBus implements Bus<Dag.Node> {
    private static final Logger log = LoggerFactory.getLogger("net.veltano.neo.dagr.bus");

    /**
     * Serialized so that concurrent send calls deliver events one at a time; a publish subject
     * gives subscribers only the events sent after they subscribe.
     */
    private final Subject<Event<Dag.Node>, Event<Dag.Node>> nodeBus = new SerializedSubject(PublishSubject.create());
    private final Dags dags = Dags.getInstance();
    
    @Override
    public void send(final Type type, String repo_fullname, String ref) {
        try{
            // Stays null for types with no mapping, such as STATE_CHANGE_HACK; those still notify
            // observers but change no state.
            Dag.Node.State newState;
            
                 // A push and an upstream dependency both mark the node DIRTY, and local build and
                 // Travis results map to the same outcome states.
                 if (type.equals(PUSH))          { newState = DIRTY;                   }
            else if (type.equals(DEPENDENCY))    { newState = DIRTY;                   } 
            else if (type.equals(BUILD_STARTED)) { newState = BEING_CLEANED;           } 
            else if (type.equals(BUILD_ERROR))   { newState = CLEANING_FAILED;         } 
            else if (type.equals(BUILD_OK))      { newState = CLEAN;                   } 
            else if (type.equals(TRAVIS_ERROR))  { newState = CLEANING_FAILED;         } 
            else if (type.equals(TRAVIS_OK))     { newState = CLEAN;                   } 
            else                                 { newState = null;                    } 
            
            List<Dag.Node> nodes = dags.getNodesByRepoFullnameAndRef(repo_fullname, ref);
            log.debug("[bus] found {} nodes with repo_fullname='{}' and ref='{}'", nodes.size(), repo_fullname, ref); System.out.println("[bus] found " + nodes.size() + " nodes with repo_fullname='" + repo_fullname + "' and ref='" + ref + "'");
            for (final Dag.Node node : nodes) {
                Dag.Node.State previousState = node.getState();
                
                // A node whose state is null is never given one here, and an equal state is not
                // rewritten; for example, BUILD_OK on a CLEAN node leaves it CLEAN but still
                // emits.
                if (newState != null && previousState != null && ! previousState.equals(newState) ) {
                    node.setState(newState);
                }
                            
                log.debug("[bus] notiying observers that state of node {} ({}) changed from {} to {}", node.getName(), node.getId(), previousState, node.getState()); 
                System.out.println("[bus] notiying observers that state of node " + node.getName() + " (" + node.getId() + ") changed from " + previousState + " to " + node.getState()); 
                // One event goes out for every matched node, changed or not, carrying the original
                // type and the node itself.
                nodeBus.onNext(new Event<Dag.Node>() {
                    @Override
                    public Type getType() {
                        return type;
                    }
    
                    @Override
                    public Dag.Node get() {
                        return node;
                    }
                });
            }
        } catch (Exception e){
            log.error("[bus] exception {} logged and re-thrown", e.getMessage());
            System.err.println("[bus] exception " + e.getMessage() + "logged and re-thrown");
            // Rethrown after logging so callers still see the failure; events already emitted for
            // earlier nodes stay delivered.
            throw e;
        }
    }

    @Override
    public Observable<Event<Dag.Node>> toObservable() {
        return nodeBus;
    }
    
    /**
     * Private, so the only instance comes from getInstance.
     */
    private AbhorrentNodeBus() {
        // nothing
    }
    
    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates the instance exactly once.
     */
    private static class LazyHolder { 
        private static final AbhorrentNodeBus INSTANCE = new AbhorrentNodeBus(); 
    }
    
    public static AbhorrentNodeBus getInstance() { 
        return LazyHolder.INSTANCE; 
    
    }
}
