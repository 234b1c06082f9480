/*
 * Binds the configuration named "chat" to a concrete AbstractConfig subclass; the constructor only
 * delegates to the base, which may throw IOException.
 */
package net.veltano.neo.chat.config;

import java.io.IOException;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

@Config(name = "chat")
public final class ChatConfig extends AbstractConfig {

    public ChatConfig() throws IOException {
        super();
    }

}
