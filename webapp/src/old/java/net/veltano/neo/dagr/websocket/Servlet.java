package net.veltano.neo.dagr.websocket;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

import org.atmosphere.cpr.AtmosphereServlet;

/**
 * Atmosphere scans the websocket package for managed services and builds them with Qwe as object
 * factory. loadOnStartup 0 loads the servlet at deployment.
 */
@WebServlet(urlPatterns = "/patata/*", asyncSupported = true, loadOnStartup = 0, initParams = { 
		@WebInitParam(name = "org.atmosphere.cpr.packages", value = "net.veltano.neo.dagr.websocket"),
		@WebInitParam(name = "org.atmosphere.cpr.objectFactory", value = "net.veltano.neo.dagr.websocket.Qwe")
})
public class Servlet extends AtmosphereServlet implements javax.servlet.Servlet {
	private static final long serialVersionUID = 5573979034364944293L;
}
