/*
 * Builds a JGraphT directed acyclic graph whose vertices are the node ids of a Dag and whose edges
 * are its links, and keeps an id-to-Node map beside it. Both order methods walk a fresh
 * TopologicalOrderIterator over that graph. The artifact variant maps each id through the gav of
 * its node.
 */
package net.veltano.neo.dagr.jgrapht;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.Dag.Link;
import net.veltano.neo.dagr.model.Dag.Node;
import net.veltano.neo.dagr.model.Dag.NodeValue;

import org.jgrapht.DirectedGraph;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * Wrapper around a JGraphT Dag
 * 
 */
public class DagJGraphT {

	/*
	 * Key → node
	 */
	private final Map<String, Node> nodes;

	/*
	 * Key → Key
	 */
	private final DirectedGraph<String, DefaultEdge> g;

	public DagJGraphT(Dag dag) {

		g = new DirectedAcyclicGraph<String, DefaultEdge>(DefaultEdge.class);

		nodes = new HashMap<>(dag.getNodes().size());
		// Vertices go in first because addEdge needs both endpoints present; a repeated id
		// replaces the earlier map entry.
		for (Node node : dag.getNodes()) {
			nodes.put(node.getId(), node);
			g.addVertex(node.getId());
		}

		for (Link link : dag.getLinks()) {
			// A link naming an unknown id, or one that would close a cycle, makes addEdge throw,
			// and Dags.load then records that file as failed.
			g.addEdge(link.getU(), link.getV());
		}

	}

	private Iterator<String> getTopologicalOrderIterator() {
		return new TopologicalOrderIterator<>(g);
	}

	public List<String> getTopologicalOrder() {
		return Lists.newArrayList(getTopologicalOrderIterator());
	}

	// maps a node key to the artifactId of its "groupId:artifactId:..." gav, or to the key itself
	private Function<String, String> key2artifactIdIfAny = new Function<String, String>() {
		@Override
		public String apply(String key) {
			Node node = nodes.get(key);
			if (node==null) return key;
			NodeValue value = node.getValue();
			if (value==null) return key;
			String gav = value.getGav();
			if ((gav==null)||(gav.length()==0)) return key;
			// For gav "org.x:core:1.0" this returns "core"; "org.x" and "org.x::1" fall back to
			// the key because the second part is missing or empty.
			Iterable<String> split = Splitter.on(':').split(gav);
			Iterator<String> iterator = split.iterator();
			if (!iterator.hasNext()) return key;
			String groupId = iterator.next();
			if (!iterator.hasNext()) return key;
			String artifactId = iterator.next();
			if ((artifactId==null)||(artifactId.length()==0)) return key;
			return artifactId;
		}};

	private Iterator<String> getTopologicartifactsOrderIterator() {
		return Iterators.transform(new TopologicalOrderIterator<>(g), key2artifactIdIfAny);
	}

	public List<String> getTopologicartifactsOrder() {
		return Lists.newArrayList(getTopologicartifactsOrderIterator());
	}

}
