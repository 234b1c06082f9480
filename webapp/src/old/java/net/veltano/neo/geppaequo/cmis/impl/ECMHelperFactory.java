/*
 * Enum singleton that looks up a CMIS service object in JNDI once, loads repository properties,
 * and lazily builds one cached ECMHelperImpl from both.
 */
package net.veltano.neo.geppaequo.cmis.impl;

import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;

import net.veltano.neo.geppaequo.cmis.ECMHelper;
import net.veltano.neo.geppaequo.jndi.JndiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
enum
ECMHelperFactory {
    ECMHELPERFACTORY;
    
    private static final Logger log = LoggerFactory.getLogger(ECMHelperFactory.class);

    private static final String ECMSERVICE_JNDI_MAGIC_STRING = "EcmService";
    
	private boolean      inited        = false;
	private Object       ecmService    = null;
	private ECMHelper    ecmHelper     = null;
	private Properties   cmisProperties = new Properties();
	
	public 
	Object 
	getEcmService() {
		// After the first attempt inited is true, so a failed lookup is never retried and null
		// keeps being returned.
		if( !inited && ecmService == null ) {
			final String name = "java:comp/env";
			try {
				final Context ctx = new JndiUtil(name).getContext();
				ecmService = ctx.lookup(ECMSERVICE_JNDI_MAGIC_STRING);
				try (InputStream inputStream = ECMHelperFactory.class.getResourceAsStream("/cmis-repository.properties")) {
					cmisProperties.load(inputStream);
				}
				log.info("Found service instance \"{}\" in JNDI context \"{}\"", ECMSERVICE_JNDI_MAGIC_STRING, name);
		    } catch( Exception e) {
				log.warn("Name \"{}\" not found in JNDI context \"{}\".", ECMSERVICE_JNDI_MAGIC_STRING, name);
			}
			finally {
				inited = true;
			}
			
		}		
		return ecmService;
	}

	public 
	ECMHelper
	getEcmHelper() {
		// Built from whatever ecmService and cmisProperties hold now, so getEcmService should run
		// first; the helper is then cached for good.
		if( ecmHelper == null ) {
			ecmHelper = new ECMHelperImpl(ecmService, cmisProperties);
		}
		return ecmHelper;
	}
	
}
