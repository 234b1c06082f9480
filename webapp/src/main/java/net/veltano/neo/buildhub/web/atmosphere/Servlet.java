package net.veltano.neo.buildhub.web.atmosphere;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

import org.atmosphere.cpr.AtmosphereServlet;

/**
 * Atmosphere servlet serving the managed services of this package under /hub/*.
 **/
@WebServlet(urlPatterns = "/hub/*"
    , asyncSupported = true
    , loadOnStartup = 0
    , initParams = { 
            @WebInitParam(name = "org.atmosphere.cpr.packages"                                , value = "net.veltano.neo.buildhub.web.atmosphere"),
            @WebInitParam(name = "org.atmosphere.websocket.maxBinaryMessageSize"              , value = "8192"),
            @WebInitParam(name = "org.atmosphere.websocket.maxTextMessageSize"                , value = "8192"),
            @WebInitParam(name = "org.atmosphere.websocket.bufferSize"                        , value = "8192"),
            @WebInitParam(name = "org.atmosphere.cpr.Broadcaster.supportOutOfOrderBroadcast"  , value = "false"  )
        }
    )
public class Servlet extends AtmosphereServlet implements javax.servlet.Servlet { 

    // loadOnStartup 0 starts Atmosphere at deployment, scanning this package for managed services.
    // Text messages, binary messages and buffers are capped at 8192 bytes, and out-of-order
    // broadcast is disabled.
    private static final long serialVersionUID = 5573979034364944293L;

}
