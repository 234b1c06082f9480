package net.veltano.neo.buildhub.jaxrs;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import net.veltano.neo.buildhub.Berk;
import net.veltano.neo.buildhub.service.BuildService;

@WebListener
public class Listener implements ServletContextListener {

    @Inject
    BuildService buildService;

    @Override
    public void contextInitialized(final ServletContextEvent servletContextEvent) {
        // Runs at context start, so Resource can later call Berk.getInstance() with no argument.
        // The injected bean becomes the shared service.
        Berk.getInstance(buildService);
    }

    @Override
    public void contextDestroyed(final ServletContextEvent servletContextEvent) {
        // nothing
    }
}
