package net.veltano.neo.chat.atmosphere;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

import org.atmosphere.cpr.AtmosphereServlet;

/**
 * Async support lets Atmosphere hold requests open, loadOnStartup starts it at deployment, and the
 * packages parameter sets where it scans for annotated classes.
 */
@WebServlet(
        urlPatterns = { "/patati/*" },
        asyncSupported = true,
        loadOnStartup = 0,
        initParams = {
                @WebInitParam(name = "org.atmosphere.cpr.packages",
                              value = "net.veltano.neo.chat.atmosphere")
        })
public class Servlet extends AtmosphereServlet {

    private static final long serialVersionUID = 5573979034364944293L;

}
