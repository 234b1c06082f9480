package net.veltano.neo.buildhub.web.atmosphere;

import java.io.IOException;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Ready;
import org.atmosphere.config.service.Singleton;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple annotated class that demonstrate how {@link org.atmosphere.config.service.ManagedService} works.
 */
@Singleton
@ManagedService(path = "/hub/live")
public final class Chat
{

    private final static Logger logger = LoggerFactory.getLogger(Chat.class);
    /**
     * Computed once at class load in the pattern yyyyMMdd'T'HHmmssZ, so every log line carries the
     * load time, not the time of the event.
     */
    private final static String when = ISODateTimeFormat.basicDateTimeNoMillis().print(new DateTime()); 

    /**
     * Invoked when the connection as been fully established and suspended, e.g ready for receiving messages.
     *
     * @param r the {@link AtmosphereResource}
     */
    @Ready
    public final void onReady(final AtmosphereResource r)
    {
        // One instance serves every connection on /hub/live; this handler only logs.
        logger.info("{}|onReady: Browser {} connected.", when, r.uuid());
    }

    @Disconnect
    public final void onDisconnect(AtmosphereResourceEvent event)
    {
        // Disconnects that are neither cancelled nor closed by the client are not logged.
        if (event.isCancelled())
        {
            logger.info("{}|onDisconnect: Browser {} unexpectedly disconnected", when, event.getResource().uuid());
        } else if (event.isClosedByClient())
        {
            logger.info("{}|onDisconnect: Browser {} closed the connection", when, event.getResource().uuid());
        }
    }

    /**
     * Logs the received message and broadcasts it unchanged, using
     * {@link ChatMessageEncoderDecoder} as encoder and decoder.
     *
     * @param message an instance of {@link ChatMessage}
     * @return the same message
     * @throws IOException
     */
    @Message(encoders = {ChatMessageEncoderDecoder.class}, decoders = {ChatMessageEncoderDecoder.class})
    public final ChatMessage onMessage(final ChatMessage message) throws IOException
    {
        // The returned message is encoded again and broadcast to every browser connected to
        // /hub/live.
        logger.info("{}|onMessage: {} just send {}", when, message.getAuthor(), message.getMessage());
        return message;
    }

}
