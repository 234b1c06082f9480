/*
 * Checks that a Dag built from nodes and links still answers graph queries after it is copied and
 * after its links or nodes are replaced.
 */
package net.veltano.neo.dagr.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Graph queries of a dag a -> b -> c, built from nodes and links as a reader does. */
public class DagTest {

    static Dag dag() {
        Dag dag = new Dag("d");
        dag.setNodes(Arrays.asList(new Dag.Node("a", "a", null, null), new Dag.Node("b", "b", null, null), new Dag.Node("c", "c", null, null)));
        dag.setLinks(Arrays.asList(new Dag.Link("a", "b", null), new Dag.Link("b", "c", null)));
        return dag;
    }

    @Test
    public void aCopyKeepsItsLinksForGraphQueries() {
        Dag copy = new Dag(dag());
        // The copy must keep its links: in the chain a -> b -> c, node b has exactly one
        // predecessor, a.
        assertEquals(1, copy.predecessorsOf(copy.getNode("b")).size());
    }

    @Test
    public void linksCanBeSetAgain() {
        Dag dag = dag();
        dag.setLinks(Arrays.asList(new Dag.Link("c", "a", null)));
        // Under the old links c had no successor; after the single link c -> a it has exactly one.
        assertEquals(1, dag.successorsOf(dag.getNode("c")).size());
    }

    @Test
    public void nodesCanBeSetAgain() {
        Dag dag = dag();
        dag.setNodes(Arrays.asList(new Dag.Node("d", "d", null, null)));
        // Only the new node d is left in the topological order, so setNodes replaces the three
        // nodes rather than adding to them.
        assertEquals(1, dag.getTopologicalNodes().size());
    }
}
