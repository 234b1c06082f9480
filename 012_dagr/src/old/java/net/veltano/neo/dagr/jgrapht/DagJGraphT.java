/*
 * Wraps a Dag in a JGraphT DirectedAcyclicGraph built once at construction, which rejects cycles,
 * and exposes its topological order. Transitive flagging builds a second graph from a copy of the
 * Dag without styled parent links, reduces it transitively, then updates the links of the original
 * Dag in place.
 */
package net.veltano.neo.dagr.jgrapht;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.veltano.neo.dagr.model.Dag;

import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.TransitiveReduction;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * Handle a JGraphT DirectedAcyclicGraph instance built from a Dag instance,
 * giving access to its topological order and to transitive link detection.
 */
public class DagJGraphT {

	/**
	 *  The handled DAG
	 */
	private final Dag dag;
	
	/**
	 *  The JGraphT directed acyclic graph coming from the handled DAG 
	 */
	private final DirectedAcyclicGraph<Dag.Node, DefaultEdge> g;

	public DagJGraphT(final Dag dag) {
		this.dag = dag;
		// The graph is built eagerly, so a cyclic Dag makes the constructor throw
		// IllegalArgumentException.
		this.g   = fromDag(dag);
	}
	
	private DirectedAcyclicGraph<Dag.Node, DefaultEdge> fromDag(final Dag dag) {
        final DirectedAcyclicGraph<Dag.Node, DefaultEdge> g = new DirectedAcyclicGraph<>(DefaultEdge.class);
        for (final Dag.Node node : dag.getNodes()) {
            g.addVertex(node);
        }
        for (final Dag.Link link : dag.getLinks()) {
            try {
                g.addEdge(dag.getNode(link.getU()), dag.getNode(link.getV()));
            } 
            catch (final IllegalArgumentException e) {
                // The cause is unwrapped to name the link that closed the cycle; any other failure
                // is rethrown unchanged.
                if (e.getCause() instanceof DirectedAcyclicGraph.CycleFoundException) {
                    throw new IllegalArgumentException("Cycle detected adding edge from [ " + link.getU() + " ] to [ " + link.getV() + " ]" , e.getCause());
                }
                else {
                    throw e;
                }
            }
        }
        return g;
	}
	
    public Iterator<Dag.Node> getTopologicalOrderIterator() {
        return new TopologicalOrderIterator<>(g);
    }
    
    public List<Dag.Node> getTopologicalOrder() {
        return Lists.newArrayList(getTopologicalOrderIterator());
    }
    
	/**
	 * detect transitive links and set clazz="transitive" 
	 * on those whose clazz is null or 'default'
	 */
    public Dag detectAndFlagTransitiveEdges() {
    	// the graph used to detect transitive edges is pruned from 
    	// styled parent links.
        
        final Dag dagCloneWithoutParentLinks = new Dag(dag);
        final List<Dag.Link> noParents = new ArrayList<Dag.Link>(dag.getLinks().size());
        final List<Dag.Link> onlyParents = new ArrayList<Dag.Link>(dag.getLinks().size());
        for (final Dag.Link l: dag.getLinks()) {
        	// A link is pruned only if it has a non-empty style and its clazz is null or "parent";
        	// a styled link with clazz "default" stays in the graph.
        	if ((l.getValue().getStyle() != null && !l.getValue().getStyle().isEmpty()) 
        			&& (l.getClazz() == null || l.getClazz().equals("parent"))) {
        		onlyParents.add(l);
        	}
        	else {
        		noParents.add(l);
        	}
        }
        dagCloneWithoutParentLinks.setLinks(noParents);
        // Building through the constructor repeats the cycle check on the pruned links.
        final DirectedGraph<Dag.Node, DefaultEdge> prunedDirectedGraph = new DagJGraphT(dagCloneWithoutParentLinks).g;
        // The reduction mutates the graph in place, dropping edges implied by longer paths: with
        // a→b, b→c and a→c, the edge a→c is removed.
        TransitiveReduction.INSTANCE.reduce(prunedDirectedGraph);
        
        /*
         * Flag 'transitive links'
         */
        
        for (final Dag.Link link: dag.getLinks()) {
        	// A null lookup means the pair has no edge left, either because the reduction removed
        	// it or because it was pruned above.
        	final DefaultEdge lookup = prunedDirectedGraph.getEdge(dag.getNode(link.getU()), dag.getNode(link.getV()));
            if (lookup == null 
            		&& (link.getClazz() == null || link.getClazz().equals("default"))) {
            	link.setClazz("transitive");
            }
        }  
        
        // The passed-in Dag is returned, with its links modified.
        return dag;
    }
}
