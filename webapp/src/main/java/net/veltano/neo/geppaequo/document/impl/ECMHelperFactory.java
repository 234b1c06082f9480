/*
 * Locates the ECM service through JNDI once and builds a single ECMHelperImpl from it and the CMIS
 * repository settings read from the classpath. getEcmService must run before getEcmHelper, because
 * the helper is built from whatever ecmService holds at that moment and is then cached.
 */
package net.veltano.neo.geppaequo.document.impl;

import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;

import net.veltano.neo.geppaequo.jndi.JndiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* package */
enum ECMHelperFactory {
    ECMHELPERFACTORY;
    
    private static final Logger log            = LoggerFactory.getLogger(ECMHelperFactory.class);
    private static final String   ECMSERVICE_JNDI_MAGIC_STRING  = "EcmService";

    /**
     * Set in the finally block, so a single failed lookup still marks the factory as done, and
     * later calls return null without retrying.
     */
    private boolean inited = false;
    private Object ecmService;
    private ECMHelper ecmHelper;
    
    private Properties cmisProperties = new Properties();
    
    public Object getEcmService() {
        // Either condition stops the lookup: an attempt has already been made, or a service is
        // already held.
        if ((inited == false) && (ecmService == null)) {
            String name = "java:comp/env";
            try {
                Context ctx = new JndiUtil(name).getContext();
                ecmService = ctx.lookup(ECMSERVICE_JNDI_MAGIC_STRING);
                try (InputStream inputStream = ECMHelperFactory.class.getResourceAsStream("/cmis-repository.properties")) {
                    cmisProperties.load(inputStream);
                }
                log.info("Found service instance \"{}\" in JNDI context \"{}\"", ECMSERVICE_JNDI_MAGIC_STRING, name);
            } catch (Exception e) {
                log.warn("Name \"{}\" not found in JNDI context \"{}\".", ECMSERVICE_JNDI_MAGIC_STRING, name);
            } finally {
                inited = true;
            }
        }
        return ecmService;
    }
    
    public ECMHelper getEcmHelper() {
        if (ecmHelper == null) {
            ecmHelper = new ECMHelperImpl(ecmService, cmisProperties);
        }

        return ecmHelper;
    }

   
}
