/*
 * Looks up a service object under a fixed JNDI name in the Tomcat environment context on first
 * use, loads repository properties from the classpath, and wraps both in one shared helper. The
 * servlet container calls contextInitialized at startup to trigger the lookup early. It calls
 * contextDestroyed at shutdown, which closes the helper and clears both cached references so that
 * later getter calls rebuild them. The two getters share static state and synchronize on the
 * class.
 */
package net.veltano.neo.geppaequo.cmis;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import net.veltano.neo.geppaequo.jndi.JndiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application Lifecycle Listener implementation class ECMListener.
 */
@WebListener
public final class ECMListener
    implements ServletContextListener
{
    private static final Logger log = LoggerFactory.getLogger(ECMListener.class);
    
    public static final String ECMSERVICE_JNDI_MAGIC_STRING = "EcmService";

    private static final Properties cmisProperties = new Properties();
    
    public static synchronized Object getEcmService() {
        // A failed lookup is only logged as a warning and leaves the field null, so the next call
        // tries again.
        if (ecmService == null) {
            try {
                Context ctx = JndiUtil.getTomcatEnvContext(); // "java:comp/env"
                ecmService = ctx.lookup(ECMSERVICE_JNDI_MAGIC_STRING);
                
                try (InputStream inputStream = ECMListener.class.getResourceAsStream("/cmis-repository.properties")) {
                    cmisProperties.load(inputStream);
                }
                
                log.info("Found service instance \"{}\" in JNDI context \"{}\"", ECMSERVICE_JNDI_MAGIC_STRING, "java:comp/env");
                
            }
            catch (Exception e) {
                log.warn("Name \"{}\" not found in JNDI context \"{}\".", ECMSERVICE_JNDI_MAGIC_STRING, "java:comp/env");
            }
        }
        return ecmService;
    }

    
    private static ECMHelper ecmHelper;

    public static synchronized ECMHelper getEcmHelper() {
        if (ecmHelper == null) {
            // The helper is built once with whatever getEcmService returns at that moment, null
            // included.
            ecmHelper = new ECMHelperImpl(getEcmService(), cmisProperties);
        }
        return ecmHelper;
    }

        
    private static Object ecmService;
    
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        getEcmService();
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        try {
            if (ecmHelper != null) {
                ecmHelper.close();// Deconnexion du service 
                ecmHelper = null;
            }
        } catch (IOException e) {
            // If close fails, the exception propagates before either field is cleared.
            throw new RuntimeException(e);
        }
        ecmService = null;
    }

}
