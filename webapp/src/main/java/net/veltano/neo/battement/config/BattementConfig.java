/*
 * Registers an empty configuration class under the name "battement", taking all its behaviour from
 * AbstractConfig.
 */
package net.veltano.neo.battement.config;

import java.io.IOException;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

@Config(name = "battement")
public final class BattementConfig extends AbstractConfig {
	/**
	 * Any IOException from the superclass constructor passes straight to the caller.
	 */
	public BattementConfig() throws IOException {
		super();
	}
}
