/*
 * Lazily resolves one shared service object from the Tomcat JNDI environment and builds a single
 * helper around it, together with repository settings read from the classpath. Both getters are
 * synchronized on the one enum constant, and getEcmHelper calls getEcmService first, so the
 * properties are loaded before the helper receives them.
 */
package net.veltano.neo.geppaequo.cmis;

import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;

import net.veltano.neo.geppaequo.jndi.JndiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ECMHelperFactory {

    ECMHELPERFACTORY;
    
    final private static Logger log = LoggerFactory.getLogger(ECMHelperFactory.class);

    final private static String ECMSERVICE_JNDI_MAGIC_STRING              = "EcmService";

    /**
     * Stays null after a failed lookup, so the next call tries the lookup again.
     */
    private Object ecmService;
    private ECMHelper ecmHelper;
    /**
     * Filled in place by getEcmService and passed to the helper by reference.
     */
    private Properties cmisProperties = new Properties();
    
    public synchronized Object getEcmService() {
        if (ecmService == null) {
            try {
                Context ctx = JndiUtil.getTomcatEnvContext();
                ecmService = ctx.lookup(ECMSERVICE_JNDI_MAGIC_STRING);
                try (InputStream inputStream = ECMHelperFactory.class.getResourceAsStream("/cmis-repository.properties")) {
                    // A missing resource yields a null stream, which Properties.load rejects with
                    // an exception that the catch below logs.
                    cmisProperties.load(inputStream);
                }
                log.info("Found service instance \"{}\" in JNDI context \"{}\"", ECMSERVICE_JNDI_MAGIC_STRING, "java:comp/env");
            } catch (Exception e) {
                log.warn("Name \"{}\" not found in JNDI context \"{}\".", ECMSERVICE_JNDI_MAGIC_STRING, "java:comp/env");
            }
        }
        return ecmService;
    }

    /**
     * Looks the service up through getEcmService() when it is still missing, so a helper is
     * built, and kept, only once a lookup has succeeded.
     */
    public synchronized ECMHelper getEcmHelper() {
        if (ecmHelper == null) {
            ecmHelper = new ECMHelperImpl(getEcmService(), cmisProperties);
        }
        return ecmHelper;
    }
    
}
