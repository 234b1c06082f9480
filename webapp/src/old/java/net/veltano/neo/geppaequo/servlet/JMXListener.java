package net.veltano.neo.geppaequo.servlet;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.git.GitRepositoryState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weakref.jmx.MBeanExporter;

@WebListener(value = "jmxListener")
public final class JMXListener implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(JMXListener.class);
    
    public static final String CONFIGMAP_ATTRIBUTE = "geppaequo_configMap";
    
    /**
     * Populate ServletContext with config object found in the ConfigRegistry's ConfigMap
     * Expose all config object to JMX
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        
        // export module config registry to JSP
        servletContextEvent.getServletContext().setAttribute(CONFIGMAP_ATTRIBUTE, ConfigRegistry.CONFIG_REGISTRY.getConfigMap());
        
        MBeanExporter exporter = new MBeanExporter(ManagementFactory.getPlatformMBeanServer());       
        for (AbstractConfig config : ConfigRegistry.CONFIG_REGISTRY.getConfigs()) {
            // export on jmx
            exporter.export(config.getMetadata().getName() + ":name=config", config);
            
            // register the module's git repository state
            final String configName = config.getMetadata().getName();
            try {
                GitRepositoryState gitRepositoryState = new GitRepositoryState(configName);
                config.setGitRepositoryState(gitRepositoryState);
            } catch (IOException e) {
                log.warn("no GitRepositoryState for module " + configName);
            }
            
            // export to JSP
            servletContextEvent.getServletContext().setAttribute(configName, config);
        }
    }

    /**
     * Remove config objects references and the configmap from ServletContext
     * Unexport config objects from JMX
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        MBeanExporter exporter = new MBeanExporter(ManagementFactory.getPlatformMBeanServer());
        for (String configName : ConfigRegistry.CONFIG_REGISTRY.getConfigNames()) {
            // unexport from jmx
            exporter.unexport(configName + ":name=config");
            // remove from JSP
            servletContextEvent.getServletContext().removeAttribute(configName);
        }
        // unexport config registry from JSP
        servletContextEvent.getServletContext().removeAttribute(CONFIGMAP_ATTRIBUTE);
        // clear config registry
        ConfigRegistry.CONFIG_REGISTRY.clearConfigs();
    }
}
