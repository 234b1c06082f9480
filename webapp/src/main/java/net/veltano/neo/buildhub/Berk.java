/*
 * Holds one process-wide BuildService in a lazily created singleton. The first getInstance call
 * with a service fixes it, and later calls ignore their argument.
 */
package net.veltano.neo.buildhub;

import net.veltano.neo.buildhub.service.BuildService;

public class Berk  {

    private static Berk                instance = null;

    public static Berk getInstance(BuildService buildService) {
        if (instance == null) {
            instance = new Berk(buildService);
        }
        return instance;
    }

    /**
     * Returns null until the one-argument getInstance has run.
     */
    public static Berk getInstance() {
        return instance;
    }

    // lifecycle data
    private final BuildService      buildService;

    // private constructor
    private Berk(BuildService buildService) {
        if (buildService == null) {
            throw new IllegalArgumentException("null buildService");
        }
        this.buildService = buildService;
    }

    public BuildService getBuildService() {
        return buildService;
    }
}
