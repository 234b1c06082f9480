/*
 * Direction choices for sub-graph expansion, written to JSON as their constant names.
 */
package net.veltano.neo.dagr.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SubDagIncludes {

    @JsonProperty("PREDECESSORS")
    PREDECESSORS,

    @JsonProperty("SUCCESSORS")
    SUCCESSORS


}
