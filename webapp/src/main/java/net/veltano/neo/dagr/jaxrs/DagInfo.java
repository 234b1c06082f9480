/*
 * Builds a display snapshot of a loaded dag. create checks that there is a dag and keeps its last
 * sub-dag id only while that id still selects nodes. The constructor then copies the dag's name,
 * label, date and source, the sorted node names for that id, the sorted sub-dag ids, the cleaner
 * type and one bus state per scope. The getters return these values.
 */
package net.veltano.neo.dagr.jaxrs;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.veltano.neo.dagr.DagOnSteroids;
import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.model.Dag;

/**
 * What the dag list and the dag view show of a dag (or of one of its sub-dags).
 */
public class DagInfo {

    private final String name;
    private final String label;
    private final String date;
    private final String source;
    private final String subDagId;
    private final String cleaner;
    private final Collection<String> nodes;
    private final Collection<String> subs;
    /**
     * EnumMap iterates in Scope declaration order, so the bus states always come out in the same
     * order.
     */
    private final Map<Scope, DagOnSteroids.State> buses = new EnumMap<>(Scope.class);

    private DagInfo(final DagOnSteroids dagOnSteroids, final String subDagId) {
        final Dag dag = dagOnSteroids.getDag();
        this.name = dag.getName();
        this.label = dag.getLabel();
        this.date = dag.getDate();
        this.source = dag.getSource();
        this.subDagId = subDagId;
        // Null when there are no properties; otherwise the value under "type", which may itself be
        // missing.
        this.cleaner = dagOnSteroids.getProperties() == null ? null : dagOnSteroids.getProperties().get("type");
        // Sorted by name, so equal node sets always list the same way.
        this.nodes = dag.getNodes(subDagId).stream().map(n -> n.getName()).sorted().collect(Collectors.toList());
        this.subs = dag.getSubDagIds().stream().map(e -> e.getKey()).sorted().collect(Collectors.toList());
        for (Scope scope : Scope.values()) {
            buses.put(scope, dagOnSteroids.getDagCleaner(scope).getState());
        }
    }

    /**
     * Null without a dag. The sub-dag id that the dag was last given is kept only when it names
     * nodes of the dag.
     */
    public static DagInfo create(final DagOnSteroids dagOnSteroids) {
        if (dagOnSteroids == null || dagOnSteroids.getDag() == null) {
            return null;
        }
        String subDagId = dagOnSteroids.getSubDagId();
        // Example: a kept sub-dag id "3" that matches no node becomes null before the constructor
        // reads the nodes.
        if (subDagId != null && dagOnSteroids.getDag().getNodes(subDagId).isEmpty()) {
            subDagId = null;
        }
        return new DagInfo(dagOnSteroids, subDagId);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getDate() {
        return date;
    }

    public String getSource() {
        return source;
    }

    public String getSubDagId() {
        return subDagId;
    }

    public String getCleaner() {
        return cleaner;
    }

    public Collection<String> getNodes() {
        return nodes;
    }

    public Collection<String> getSubs() {
        return subs;
    }

    public Map<Scope, DagOnSteroids.State> getBuses() {
        return buses;
    }
}
