/*
 * Binds the configuration named "runciter" to a concrete AbstractConfig subclass; the constructor
 * only delegates to the base, which may throw IOException.
 */
package net.veltano.neo.runciter.config;

import java.io.IOException;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

@Config(name = "runciter")
public final class RunciterConfig extends AbstractConfig {

    public RunciterConfig() throws IOException {
        super();
    }

}
