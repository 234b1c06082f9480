/*
 * Declares the configuration class registered under the name "parole"; its constructor only
 * delegates to AbstractConfig and passes on any IOException.
 */
package net.veltano.neo.parole.config;

import java.io.IOException;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

@Config(name="parole")
public final class ParoleConfig extends AbstractConfig {
    
    public ParoleConfig() throws IOException {
        super();
    }

}
