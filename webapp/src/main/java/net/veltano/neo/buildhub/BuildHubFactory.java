/*
 * Creates the build hub singleton when the web application starts, so build loading and scheduler
 * setup happen at deployment.
 */
package net.veltano.neo.buildhub;

import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public final class BuildHubFactory implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            LAffreuxSingleton.getInstance();
        } catch (IOException e) {
            // contextInitialized cannot throw checked exceptions, so an IOException is rethrown
            // wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
