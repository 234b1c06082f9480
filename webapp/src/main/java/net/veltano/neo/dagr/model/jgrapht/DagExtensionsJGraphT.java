/*
 * Wraps a Dag in a JGraphT DirectedAcyclicGraph of the same Node objects and answers traversal,
 * expansion, sub-graph, merge, isomorphism and transitive-edge questions against it. fromDag
 * builds a graph by adding all nodes first and then each link, and fromJGraphT turns a graph back
 * into a Dag, optionally keeping only direct links after a transitive reduction. The dag field and
 * the graph g are shared state. addNode, addLink, clearNodes and clearLinks change only g. subDag,
 * merge and detectAndFlagTransitiveEdges build fresh graphs from Dags, so they read the Dag's
 * nodes and links rather than g.
 */
package net.veltano.neo.dagr.model.jgrapht;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.Dag.Link;
import net.veltano.neo.dagr.model.Dag.Node;
import net.veltano.neo.dagr.model.DagExtensions;
import net.veltano.neo.dagr.model.Pair;
import net.veltano.neo.dagr.model.SubDagIncludes;

import org.jgrapht.Graph;
import org.jgrapht.GraphMapping;
import org.jgrapht.Graphs;
import org.jgrapht.alg.TransitiveClosure;
import org.jgrapht.alg.TransitiveReduction;
import org.jgrapht.alg.isomorphism.VF2GraphIsomorphismInspector;
import org.jgrapht.graph.AbstractGraph;
import org.jgrapht.graph.AsSubgraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.BreadthFirstIterator;
import org.jgrapht.traverse.TopologicalOrderIterator;

class DagExtensionsJGraphT implements DagExtensions {

    /**
     * Supplies names, node lookup by id or name and sub-dag registration, and is what merge
     * returns when nothing is added.
     */
    private final Dag dag;
    /**
     * Package-visible so detectAndFlagTransitiveEdges can take the graph of a clone's wrapper.
     */
    final DirectedAcyclicGraph<Node, DefaultEdge> g;

    DagExtensionsJGraphT(final Dag dag) {
        this.dag = dag;
        g = fromDag(dag);

    }

    /**
     * Derives the Dag from the given graph with every edge kept, so both views share the same Node
     * objects.
     */
    DagExtensionsJGraphT(final String name, final DirectedAcyclicGraph<Node, DefaultEdge> g) {
        this.dag = fromJGraphT(name, g, false);
        this.g = g;
    }

    /**
     * With onlyDirectLinks the edges are copied into a SimpleDirectedGraph and only that copy is
     * reduced, leaving g untouched; edges a→b, b→c and a→c yield links a→b and b→c. Every link
     * gets an empty class string.
     */
    private static Dag fromJGraphT(final String name, final AbstractGraph<Node, DefaultEdge> g, boolean onlyDirectLinks) {
        Dag d = new Dag(name);
        d.setNodes(g.vertexSet());
        Set<DefaultEdge> edgeSet;
        if (onlyDirectLinks) {
            var builder = SimpleDirectedGraph.<Node, DefaultEdge>createBuilder(DefaultEdge.class);
            var reducedGraph = builder.addGraph(g).build();
            TransitiveReduction.INSTANCE.reduce(reducedGraph);
            edgeSet = reducedGraph.edgeSet();
        }
        else {
            edgeSet = g.edgeSet();
        }
        d.setLinks(edgeSet.stream().map(e -> new Link(g.getEdgeSource(e).getId(), g.getEdgeTarget(e).getId(), "")).collect(Collectors.toList()));
        return d;
    }

    private static DirectedAcyclicGraph<Node, DefaultEdge> fromDag(final Dag dag) {
        final DirectedAcyclicGraph<Node, DefaultEdge> g = new DirectedAcyclicGraph<>(DefaultEdge.class);

        for (final Node node : dag.getNodes()) {
            g.addVertex(node);
        }
        for (final Link link : dag.getLinks()) {
            try {
                // Any IllegalArgumentException from addEdge, including one for an edge that would
                // close a cycle, is rethrown with both endpoint ids so the offending link can be
                // found.
                g.addEdge(dag.getNode(link.getU()), dag.getNode(link.getV()));
            } catch (final IllegalArgumentException iae) {
                throw new IllegalArgumentException("Cycle detected while trying to add an edge from node [ " + link.getU() + " ] to node [ "
                        + link.getV() + " ]", iae);
            }
        }
        return g;
    }

    @Override
    public Iterator<Node> getTopologicalOrderIterator() {
        return new TopologicalOrderIterator<Node, DefaultEdge>(g);
    }

    @Override
    public Collection<Node> predecessorsOf(final Node node) {
        return g.incomingEdgesOf(node).stream().map(e -> g.getEdgeSource(e)).collect(Collectors.toList());
    }

    @Override
    public Collection<Node> successorsOf(final Node node) {
        return g.outgoingEdgesOf(node).stream().map(e -> g.getEdgeTarget(e)).collect(Collectors.toList());
    }

    @Override
    public Dag subDag(Set<String> nodeNames) {
        final Set<Node> nodes = new HashSet<>();
        for (final String nodeName : nodeNames) {
            // Every node carrying the name is taken; a name with no match adds nothing.
            for (final Node node : dag.getNodesFromName(nodeName)) {
                nodes.add(node);
            }
        }
        return _subDag(nodes);
    }

    @Override
    public Dag merge(Dag other) {
        // Both sides are rebuilt from their Dags, so this.g is not touched by the merge.
        final DirectedAcyclicGraph<Node, DefaultEdge> g1 = fromDag(this.dag);
        final DirectedAcyclicGraph<Node, DefaultEdge> g2 = fromDag(other);
        boolean changed = Graphs.addGraph(g1, g2);
        if (changed) {
            // The merged Dag keeps only direct links, so an edge implied by paths from the other
            // side is dropped.
            return fromJGraphT(this.dag.getName() + " + " + other.getName(), g1, true);
        }
        return this.dag;
    }

    @Override
    public Set<String> expandNodesNames(final Set<String> nodeNames, SubDagIncludes includes, Integer depth) {

        DirectedAcyclicGraph<Node, DefaultEdge> normal = null;
        EdgeReversedGraph<Node, DefaultEdge> reversed = null;

        // Without both a direction and a depth, only the named nodes themselves are returned.
        if (depth == null || includes == null) {
            depth = 0;
        }
        else if (includes.equals(SubDagIncludes.PREDECESSORS)) {
            // Reversing the edges lets the breadth-first walk below reach ancestors instead of
            // descendants.
            reversed = new EdgeReversedGraph<>(g);
        }
        else if (includes.equals(SubDagIncludes.SUCCESSORS)) {
            normal = g;
        }

        final Set<Node> nodes = new HashSet<>();
        for (final String nodeName : nodeNames) {
            for (final Node node : dag.getNodesFromName(nodeName)) {
                nodes.add(node);
                // Depth 1 adds direct neighbours only; any other non-zero depth, negative ones
                // included, adds everything reachable. For a→b→c with SUCCESSORS from a, depth 2
                // and depth 5 both give a, b and c.
                if (depth == 0) {
                    continue;
                } else if (depth == 1) {
                    if (reversed != null) {
                        nodes.addAll(predecessorsOf(node));
                    } else if (normal != null) {
                        nodes.addAll(successorsOf(node));
                    }
                }
                else {
                    if (reversed != null) {
                        final BreadthFirstIterator<Node, DefaultEdge> bfi = new BreadthFirstIterator<>(reversed, node);
                        while (bfi.hasNext()) {
                            nodes.add(bfi.next());
                        }
                    } 
                    else if (normal != null) {
                        final BreadthFirstIterator<Node, DefaultEdge> bfi = new BreadthFirstIterator<>(normal, node);
                        while (bfi.hasNext()) {
                            nodes.add(bfi.next());
                        }
                    }
                }
            }
        }
        // Nodes that share a name collapse into a single entry.
        return nodes.stream().map(n -> n.getName()).collect(Collectors.toSet());
    }

    private Dag _subDag(final Set<Node> nodes) {
        // Closing the graph first keeps nodes linked only through excluded nodes connected; for
        // a→b→c and the set {a, c} the sub-dag gets the link a→c.
        final DirectedAcyclicGraph<Node, DefaultEdge> tmpG = fromDag(dag);
        TransitiveClosure.INSTANCE.closeDirectedAcyclicGraph(tmpG);
        final AsSubgraph<Node, DefaultEdge> subgraph = new AsSubgraph<>(tmpG, nodes);

        // Sorted names give one ordering for the same node set; the id returned by the Dag becomes
        // part of the sub-dag's name.
        String subDagId = dag.registerSubDag(nodes.stream().map(n -> n.getName()).collect(Collectors.toCollection(TreeSet::new)));
        return fromJGraphT(dag.getName() + "/subs/" + subDagId, subgraph, true);
    }

    @Override
    public void detectAndFlagTransitiveEdges() {
        // The reduction runs on a clone's graph so neither dag nor this.g loses edges.
        Dag dagClone = new Dag(dag);
        Graph<Node, DefaultEdge> prunedDirectedGraph = new DagExtensionsJGraphT(dagClone).g;
        TransitiveReduction.INSTANCE.reduce(prunedDirectedGraph);
        for (final Link link : dag.getLinks()) {
            DefaultEdge lookup = prunedDirectedGraph.getEdge(dag.getNode(link.getU()), dag.getNode(link.getV()));
            // A link absent from the reduced graph is implied by a longer path; only links whose
            // class is null, empty or "default" are marked, and any other class is kept.
            if (lookup == null && (link.getClazz() == null || link.getClazz().isEmpty() || link.getClazz().equals("default"))) {
                link.setClazz("transitive");
            }
        }

    }

    @Override
    public void addNode(Node node) {
        this.g.addVertex(node);
    }

    @Override
    public void addLink(Link link) {
        // Endpoints are looked up in the Dag, so both nodes must be present there as well as in g.
        this.g.addEdge(dag.getNode(link.getU()), dag.getNode(link.getV()));
    }

    @Override
    public void clearNodes() {
        // The vertex set is copied first so removal does not run over the live set it is changing.
        this.g.removeAllVertices(new ArrayList<>(this.g.vertexSet()));
    }

    @Override
    public void clearLinks() {
        this.g.removeAllEdges(new ArrayList<>(this.g.edgeSet()));
    }

    @Override
    public Iterator<Node> getBreadthFirstIterator(Node node) {
        return new BreadthFirstIterator<>(this.g, node);
    }

    @Override
    public Collection<List<Pair<Node, Node>>> getIsomorphism(Dag other) {

        DirectedAcyclicGraph<Node, DefaultEdge> otherG = fromDag(other);

        // Matching uses graph structure only; each mapping relates this graph, taken as the first,
        // to the other one.
        VF2GraphIsomorphismInspector<Node, DefaultEdge> vf2 = new VF2GraphIsomorphismInspector<Node, DefaultEdge>(this.g, otherG);

        Iterator<GraphMapping<Node, DefaultEdge>> mappings = vf2.getMappings();
        Collection<List<Pair<Node, Node>>> result = new ArrayList<>();
        while (mappings.hasNext()) {
            List<Pair<Node, Node>> list = new LinkedList<>();
            result.add(list);
            GraphMapping<Node, DefaultEdge> mapping = mappings.next();
            // Each mapping becomes one list pairing every node of the Dag with its counterpart;
            // the true flag asks for the direction from the first graph to the second.
            for (Node node : dag.getNodes()) {
                Node otherNode = mapping.getVertexCorrespondence(node, true);
                list.add(new Pair<>(node, otherNode));
            }
        }
        return result;
    }

}
