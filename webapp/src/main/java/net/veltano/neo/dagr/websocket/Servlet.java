package net.veltano.neo.dagr.websocket;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

import org.atmosphere.cpr.AtmosphereServlet;

/**
 * Async support lets Atmosphere hold requests open for push, and loadOnStartup 0 starts the
 * servlet when the application deploys.
 */
@WebServlet(
        urlPatterns                 = "/patata/*", 
        asyncSupported              = true,
        loadOnStartup               = 0,
        initParams = {
                @WebInitParam(name = "org.atmosphere.cpr.packages", value = "net.veltano.neo.dagr.websocket") 
        }
)
public class Servlet extends AtmosphereServlet implements javax.servlet.Servlet {
    private static final long serialVersionUID = 5573979034364944293L;
}
