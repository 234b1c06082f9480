/*
 * Binds the "dagr" configuration section to typed accessors, each reading or writing one named key
 * through the inherited get and set. Only the encrypted messaging API key pair carries @Managed,
 * so that value alone is exposed as a JMX attribute that can be read and changed at runtime. The
 * end point pair stays reachable only from code.
 */
package net.veltano.neo.dagr.config;

import java.io.IOException;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

import org.weakref.jmx.Managed;

@Config(name="dagr")
public final class DagrConfig extends AbstractConfig {

    public DagrConfig() throws IOException {
        super();
    }

    @Managed
    public String getEncryptedGoogleCloudMessagingAPIKey() {
        return get("encryptedGoogleCloudMessagingAPIKey");
    }
    @Managed
    public void setEncryptedGoogleCloudMessagingAPIKey(final String encryptedGoogleCloudMessagingAPIKey) {
        set("encryptedGoogleCloudMessagingAPIKey", encryptedGoogleCloudMessagingAPIKey);
    }
    
    public String getGaranceEndPoint() {
        return get("garanceEndPoint");
    }
    public void setGaranceEndPoint(final String garanceEndPoint) {
        set("garanceEndPoint", garanceEndPoint);
    }

}
