/*
 * Names the two scopes, JOB and RELEASE, for Jackson.
 */
package net.veltano.neo.dagr;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Scope {

    @JsonProperty("JOB")
    JOB,

    @JsonProperty("RELEASE")
    RELEASE
}
