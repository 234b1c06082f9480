package net.veltano.neo.dagr.websocket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.veltano.neo.dagr.DagOnSteroids;
import net.veltano.neo.dagr.Scope;

/**
 * What goes over the socket: either the start (running TRUE) or end (running FALSE) of a cleaning
 * run, or the cleaner of one node with its state.
 */
public final class DagSocketMessage {

    private final Boolean running;
    private final Scope scope;
    private final DagOnSteroids.NodeCleaner nodeCleaner;

    public DagSocketMessage(final Boolean running, final Scope scope) {
        this(running, scope, null);
    }

    @JsonCreator
    public DagSocketMessage(
            @JsonProperty("running") final Boolean running,
            @JsonProperty("scope") final Scope scope,
            @JsonProperty("nodeCleaner") final DagOnSteroids.NodeCleaner nodeCleaner) {
        this.running = running;
        this.scope = scope;
        this.nodeCleaner = nodeCleaner;
    }

    public Boolean getRunning() {
        return running;
    }

    public Scope getScope() {
        return scope;
    }

    public DagOnSteroids.NodeCleaner getNodeCleaner() {
        return nodeCleaner;
    }
}
