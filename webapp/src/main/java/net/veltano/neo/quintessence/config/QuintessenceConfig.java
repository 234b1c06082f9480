/*
 * Exposes the "quintessence" configuration section through typed getters that read keys by name
 * from AbstractConfig. @Managed makes each getter visible over JMX.
 */
package net.veltano.neo.quintessence.config;

import java.io.IOException;
import java.util.List;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

import org.weakref.jmx.Managed;

@Config(name="quintessence")
public final class QuintessenceConfig extends AbstractConfig {

    /**
     * Only declares the IOException that AbstractConfig's constructor can throw.
     */
    public QuintessenceConfig() throws IOException {
        super();
    }

    /**
     * An empty host means no proxy.
     */
    @Managed
    public String getProxyHost() {
        return get("proxyHost");
    }

    @Managed
    public int getProxyPort() {
        return getInt("proxyPort");
    }

    /**
     * Remote repositories, each as "id::layout::url".
     */
    @Managed
    public List<String> getRepositories() {
        return getStringList("repositories");
    }

}
