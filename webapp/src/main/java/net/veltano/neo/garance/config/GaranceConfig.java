/*
 * Configuration section named garance whose path entry locates the YAML document for the series
 * set; both accessors are exposed as JMX-managed attributes.
 */
package net.veltano.neo.garance.config;

import java.io.IOException;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

import org.weakref.jmx.Managed;

@Config(name="garance")
public final class GaranceConfig extends AbstractConfig {
	
	public GaranceConfig() throws IOException {
		super();
	}

	@Managed
	public String getPath() { 
		return get("path");
	}
	@Managed
	public void   setPath(String path) { 
		set("path", path);
	}

}
