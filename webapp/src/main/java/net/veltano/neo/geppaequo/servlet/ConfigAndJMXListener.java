/*
 * Publishes each config from the registry as a servlet context attribute and, when the JMX
 * exporter exists, as an MBean, then removes them again at shutdown. Startup first stores the
 * registry's config map under one attribute, then exports each config, attaches a Git repository
 * state when one loads, and stores the config under its own name. Shutdown walks the registry's
 * config names, unexporting and removing each one, and removes the map attribute last.
 */
package net.veltano.neo.geppaequo.servlet;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.git.GitRepositoryState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weakref.jmx.MBeanExporter;

@WebListener("jmxListener")
public final class ConfigAndJMXListener implements ServletContextListener {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigAndJMXListener.class);

    public static final String CONFIGMAP_ATTRIBUTE = "geppaequo_configMap";
    
    /**
     * Stays null if the constructor's exporter creation throws; both lifecycle methods then skip
     * the JMX steps but still add and remove attributes.
     */
    private MBeanExporter exporter = null;
    
    public ConfigAndJMXListener() {
        try {
            exporter = new MBeanExporter(ManagementFactory.getPlatformMBeanServer());
        } catch( Throwable t ) {
            log.error("BIG error in JMXListener constructor", t);
        }
    }
    
    /**
     * @see ServletContextListener#contextInitialized(ServletContextEvent)
     */
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        ServletContext servletContext = servletContextEvent.getServletContext();
        
        // set configMap as servletContext attribute
        servletContext.setAttribute(CONFIGMAP_ATTRIBUTE           , ConfigRegistry.CONFIG_REGISTRY.getConfigMap());
        
        for( final AbstractConfig config: ConfigRegistry.CONFIG_REGISTRY.getConfigs() ) {
            
            if( exporter != null ) {
                // The object name is the config name plus a fixed key, so a config named "core"
                // registers as "core:name=config"; contextDestroyed unexports that same form.
                exporter.export(config.getMetadata().getName() + ":name=config", config);
            }
            
            final String configName = config.getMetadata().getName();
            
            // A failed Git state load only logs a warning, and the config is still stored as an
            // attribute below.
            try {
                GitRepositoryState gitRepositoryState = new GitRepositoryState(configName);
                config.setGitRepositoryState(gitRepositoryState);
            } catch (IOException e) {
                log.warn("no GitRepositoryState for module {}" , configName);
            }
            
            servletContext.setAttribute(configName , config);
        }
    }

    /**
     * @see ServletContextListener#contextDestroyed(ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        
        for( final String name: ConfigRegistry.CONFIG_REGISTRY.getConfigNames() ) {
            if( exporter != null ) {
                exporter.unexport(name + ":name=config");
            }
            servletContextEvent.getServletContext().removeAttribute(name);
        }
        
        // Removed after the loop, once every named config attribute is gone.
        servletContextEvent.getServletContext().removeAttribute( CONFIGMAP_ATTRIBUTE );

    }
    
}
