/*
 * Maps an incoming event type to a target node state, looks up every node matching the repository
 * full name and ref, and moves each to that state when both the old and new states are non-null
 * and differ. One event per matched node is then published on a shared subject that `toObservable`
 * exposes, whether or not the state changed. Subscribers see only events sent after they
 * subscribe. Because the subject has no scheduler, subscribers run on the thread that calls
 * `send`. Any exception is logged, printed and rethrown to the caller.
 */
package net.veltano.neo.dagr.bus;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.bus.BusEvent.Type;
import net.veltano.neo.dagr.model.Dag.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

@Singleton
public class NodeBusImpl implements Bus<Node> {
	
	private final static Logger log = LoggerFactory.getLogger("net.veltano.neo.dagr.bus");

	/**
	 * The serialized wrapper orders `onNext` calls made by concurrent `send` callers.
	 */
	private final Subject<BusEvent<Node>, BusEvent<Node>> nodeBus 	= new SerializedSubject<>(PublishSubject.<BusEvent<Node>>create());

	@Inject
	private Dags dags;
	
	/**
	 * Private, so no other class can create an instance with new.
	 */
	private NodeBusImpl() {
		log.debug("bus {} created", this);
	}

	@Override
	public void send(final Type type, String repo_fullname, String ref) {
		try {
			Node.State newState;

			// `PUSH` and `DEPENDENCY` both give `DIRTY`, and each `TRAVIS_` type gives the same
			// state as its `BUILD_` twin; `STATE_CHANGE_HACK` reaches the final else.
			if ( type.equals(Type.PUSH) ) {
				newState = Node.State.DIRTY;

			} else if ( type.equals(Type.DEPENDENCY) ) {
				newState = Node.State.DIRTY;

			} else if ( type.equals(Type.BUILD_STARTED) ) {
				newState = Node.State.BEING_CLEANED;

			} else if ( type.equals(Type.BUILD_ERROR) ) {
				newState = Node.State.CLEANING_FAILED;

			} else if ( type.equals(Type.BUILD_OK) ) {
				newState = Node.State.CLEAN;

			} else if ( type.equals(Type.TRAVIS_ERROR) ) { // HACK
				newState = Node.State.CLEANING_FAILED;

			} else if ( type.equals(Type.TRAVIS_OK) ) { // HACK
				newState = Node.State.CLEAN;

			} else {
				// A null target leaves every node's state alone, but the events below are still
				// published.
				newState = null;
			}
			
			List<Node> nodes = dags.getNodesByRepoFullnameAndRef(repo_fullname, ref);

			log.debug("[bus] found {} nodes with repo_fullname='{}' and ref='{}'", nodes.size(), repo_fullname, ref);

			for ( final Node node : nodes ) {
				Node.State previousState = node.getState();
					
				// A node whose current state is null keeps null even on `BUILD_OK`.
				if ( newState != null && previousState != null ) {
					if ( !previousState.equals(newState) ) {
						node.setState(newState);
						
					}
				}
				
				log.debug("[bus] notiying observers that state of node {} ({}) changed from {} to {}", node.getName(), node.getId(), previousState, node.getState());
				// The anonymous event captures the final `type` and loop `node`, so each
				// subscriber gets that exact node object.
				nodeBus.onNext(new BusEvent<Node>() {
					@Override
					public Type getType() {
						return type;
					}

					@Override
					public Node get() {
						return node;
					}
				});
			}
		} catch (Exception e) {
    		log.error("[bus] exception {} logged and re-thrown", e.getMessage());
    		System.err.println("[bus] exception " + e.getMessage() + "logged and re-thrown");
    		// This compiles without a throws clause because the try block throws only unchecked
    		// exceptions, so Java rethrows them precisely.
    		throw e;
    	}
	}

	@Override
	public Observable<BusEvent<Node>> toObservable() {
		return nodeBus;
	}
}
