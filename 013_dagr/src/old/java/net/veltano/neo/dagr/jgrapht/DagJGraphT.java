/*
 * Wraps a Dag in a jgrapht directed acyclic graph whose vertices are the dag's nodes and whose
 * edges are its links, for topological ordering and for finding transitive links.
 * detectAndFlagTransitiveEdges builds a second graph from only the unstyled links, reduces it, and
 * gives a dashed style to each unstyled link the reduction removed.
 */
package net.veltano.neo.dagr.jgrapht;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.Dag.Link;
import net.veltano.neo.dagr.model.Dag.Node;

import org.jgrapht.DirectedGraph;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.TopologicalOrderIterator;

public class DagJGraphT {
    private final Dag dag;
    private final DirectedAcyclicGraph<Node, DefaultEdge> g;

    public DagJGraphT(Dag dag) {
        this.dag = dag;
        this.g   = fromDag(dag);
    }
    
    /**
     * All vertices are added first because each link is resolved to its two nodes through
     * dag.getNode; the acyclic graph rejects an edge that would close a cycle by throwing.
     */
    private DirectedAcyclicGraph<Node, DefaultEdge> fromDag(Dag dag) {
        DirectedAcyclicGraph<Node, DefaultEdge> g = new DirectedAcyclicGraph<>(DefaultEdge.class);

        for(Node node: dag.getNodes()) {
            g.addVertex(node);
        }

        for(Link link : dag.getLinks()) {
            g.addEdge(dag.getNode(link.getU()), dag.getNode(link.getV()));
        }
        
        return g;
    }
    
    /**
     * Each call walks the graph anew; a node comes before every node its links point to.
     */
    public Iterator<Node> getTopologicalOrderIterator() {
        return new TopologicalOrderIterator<>(g);
    }

    public List<Node> getTopologicalOrder() {
        return Lists.newArrayList(getTopologicalOrderIterator());
    }
    
    public Dag detectAndFlagTransitiveEdges() {
        
        // perform the operation on a clone dag without 'parent links' (links that already carry a style)
        Dag dagCloneWithoutParentLinks = new Dag(dag);
        List<Link> noParents   = new ArrayList<>(dag.getLinks().size());
        List<Link> onlyParents = new ArrayList<>(dag.getLinks().size());
        
        for(Link l: dag.getLinks()) {
            // A link counts as styled if its style is non-null and non-empty; styled links stay
            // out of the reduction.
            if(l.getValue().getStyle() == null || l.getValue().getStyle().isEmpty() ) {
                noParents.add(l);
            } else {
                onlyParents.add(l);
            }
        }
        
        dagCloneWithoutParentLinks.setLinks(noParents);

        DirectedGraph<Node, DefaultEdge> prunedDirectedGraph = new DagJGraphT(dagCloneWithoutParentLinks).g;
        
        // transform the pruned graph into its transitive reduction
        new TransitiveReduction<Node, DefaultEdge>(prunedDirectedGraph).reduce();
        
        // flag every unstyled dag link that is missing from the reduction as transitive
        for(Link link: dag.getLinks()) {
            // Example: with unstyled A→B, B→C and A→C, the reduction keeps A→B and B→C, so A→C is
            // not found and gets the dashed style; styled links are not found either, but their
            // non-null style spares them.
            DefaultEdge lookup = prunedDirectedGraph.getEdge(dag.getNode(link.getU()), dag.getNode(link.getV()));
            if(lookup == null && link.getValue().getStyle() == null) {
                link.getValue().setStyle("stroke: #3f7f7f; stroke-width: 1px; stroke-dasharray: 1, 1;");
            }
        }

        // Returns the original dag, styled in place, not the clone.
        return dag;
    }
}
