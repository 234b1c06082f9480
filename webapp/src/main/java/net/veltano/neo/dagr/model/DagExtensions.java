/*
 * Declares graph operations over a Dag: traversal orders, neighbour lookups, isomorphism matching,
 * sub-graph extraction by node names, merging, transitive-edge flagging and direct mutation of
 * nodes and links. DagExtensionsFactory supplies an implementation wrapping a given Dag.
 */
package net.veltano.neo.dagr.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.veltano.neo.dagr.model.Dag.Link;
import net.veltano.neo.dagr.model.Dag.Node;

public interface DagExtensions {

    Iterator<Node> getTopologicalOrderIterator();

    Iterator<Node> getBreadthFirstIterator(final Node node);

    Collection<List<Pair<Node, Node>>> getIsomorphism(Dag other);

    Collection<Node> predecessorsOf(final Node node);

    Collection<Node> successorsOf(final Node node);

    Set<String> expandNodesNames(final Set<String> leaves, final SubDagIncludes includes, Integer depth);

    Dag subDag(final Set<String> leaves);

    Dag merge(final Dag other);

    void detectAndFlagTransitiveEdges();

    void addNode(final Node node);
    void addLink(final Link link);

    void clearNodes();
    void clearLinks();

}
