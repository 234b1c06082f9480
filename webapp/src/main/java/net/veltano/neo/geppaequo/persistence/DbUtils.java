/*
 * Creates JPA entity manager factories and inspects the default JNDI data source.
 * getEntityManagerFactory first tries the named persistence unit backed by the data source at
 * java:comp/env/jdbc/DefaultDB, then falls back to a unit named with the suffix "-local". It
 * leaves the outcome in a static field that callers read right after the call through
 * getLatestException. getMetadata opens a connection to the same data source, lists the tables of
 * the schema named after the connected user, and returns them in a Metadata object together with
 * every Throwable it caught instead of throwing.
 */
package net.veltano.neo.geppaequo.persistence;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of static methods
 */
public class DbUtils {
	private static final Logger log = LoggerFactory.getLogger(DbUtils.class);

	/**
	 * Shared by all callers and threads. It is set to null on either successful creation and to
	 * the caught exception on each failure, so after a call where both attempts fail it holds the
	 * local attempt's exception, not the remote one.
	 */
	private static Exception latestException = null;
	
	public static Exception getLatestException() {
		return latestException;
	}
	
	// property name of the non-JTA data source
	static final String NON_JTA_DATASOURCE  = "javax.persistence.nonJtaDataSource";

    /**
     * Returns a usable factory or null and does not throw for creation errors. Example: for unit
     * "app", a failed JNDI lookup sends control to "app-local"; if that succeeds, latestException
     * becomes null again.
     */
    public static EntityManagerFactory getEntityManagerFactory(final String persistenceUnitName) {
        EntityManagerFactory emfRemote = null;
        EntityManager emRemote = null;
	    try {
            final InitialContext ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/DefaultDB");
	    	Map<String,DataSource> properties = new HashMap<>();
            properties.put(NON_JTA_DATASOURCE, ds);
            emfRemote = Persistence.createEntityManagerFactory(persistenceUnitName, properties);
            // Creating a test entity manager makes the provider try to reach the database, so a
            // factory that cannot create a manager is not returned.
            emRemote = emfRemote.createEntityManager();
	        log.info("emfRemote.createEntityManagerFactory ok {}", emfRemote);
	        latestException = null;
	        return emfRemote;
	    } catch (Exception e) {
	    	// ignore
	    	latestException = e;
	        log.error("emfRemote.createEntityManager threw this exception and I ignored it : {}", e.getMessage());
	        if (emfRemote != null) {
	            // The half-built remote factory is closed before the fallback so it is not left
	            // open.
	            emfRemote.close();
	        }
        } finally {
            // Runs on both paths; on success only the test manager is closed, and the returned
            // factory stays open.
            if (emRemote != null) {
                emRemote.close();
            }
        }
        // fall back to the local persistence unit
        EntityManagerFactory emfLocal = null;
        EntityManager emLocal = null;
        try {
            // The local unit gets no properties, so it depends only on its own configuration and
            // not on the JNDI data source.
            emfLocal = Persistence.createEntityManagerFactory(persistenceUnitName+"-local");
            emLocal = emfLocal.createEntityManager();
            log.info("emfLocal.createEntityManagerFactory ok {}", emfLocal);
            latestException = null;
            return emfLocal;
        } catch (Exception e) {
            // ignore
        	latestException = e;
            log.error("emfLocal.createEntityManager threw this exception and I ignored it: {}", e.getMessage());
            if (emfLocal != null) {
                emfLocal.close();
            }
            // Null together with a non-null latestException is what lets
            // CloseableEntityManager.create put the cause into its IOException message.
            return null; 
        } finally {
            if (emLocal != null) {
                emLocal.close();
            }
        }
	}
    
    /**
     * Looks up the default datasource through JNDI and collects its metadata
     * and the tables of the current user's schema.
     * 
     * @param env
     *        Optional JNDI environment properties; only the first one is used.
     * @return The Metadata collected (and the list of Throwable encountered)
     */
    public static Metadata getMetadata(Hashtable<?,?>... env) {
        
        // The JNDI names are stored first so the result names the resource even when the lookup
        // fails.
        Metadata metadata =  new Metadata("java:comp/env","jdbc/DefaultDB");
        
        try {
            // Only env[0] is used; a null or empty varargs array uses the default JNDI
            // environment.
            Context initCtx = 
                  (env == null || env.length == 0 ) ? new InitialContext() : new InitialContext(env[0]);
                  
            Context envCtx = 
                  (Context) initCtx.lookup(metadata.contextName);
                  
            DataSource datasource = 
                  (DataSource) envCtx.lookup(metadata.resourceName);
            
            // With a single data source in the array, the loop body runs exactly once.
            DataSource[] datasources = new DataSource[] { datasource };
            
            for (int i = 0; i < datasources.length; i++) {
            
                Connection      connection       = null;
                
                try {
                    
                    connection              = datasources[i].getConnection();
                    DatabaseMetaData dbmd   = connection.getMetaData();
                    // Stored before reading tables, so callers still get the database metadata if
                    // listing tables fails.
                    metadata.setDatabaseMetaData(dbmd);
                    
                    ResultSet tables        = null;
    
                    try {
                        
                        // The schema filter is the connected user's name in upper case; a null
                        // user name throws NullPointerException, which is recorded in throwables
                        // and leaves tables empty.
                        tables  = dbmd.getTables(null,
                                                 dbmd.getUserName().toUpperCase() /* schema */,
                                                 null /* all tables */,
                                                 null /* all types */);
                        while (tables.next()) {
                            // Extract the table name from the metadata
                            Metadata.Table table = new Metadata.Table( tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME") );
                            metadata.addTable(table);
                        }
                    
                    }
                    finally {
                        // Errors from closing the result set are recorded rather than thrown, so
                        // the connection is still closed in the outer finally.
                        if (tables != null) {
                            try {
                                tables.close();
                            }
                            catch (SQLException ignored) {
                                metadata.addThrowable(ignored);
                            }
                        }
                    }
                }
                catch (Throwable ignored)  {
                    // Catching Throwable means even errors go into the list; the method returns
                    // normally, and callers must check getThrowables to tell success from failure.
                    metadata.addThrowable(ignored);
                }
                finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        }
                        catch (SQLException t) {
                            metadata.addThrowable(t);
                        }
                    }
                }
            }
        }
        catch (Throwable ignored) {
            metadata.addThrowable(ignored);
        }
        return metadata;
    }

    @Override
    public String toString() {
        return "DbUtils []";
    }

    /**
     * Result holder filled by getMetadata; addTable and addThrowable are package-private, so only
     * this package appends, while getTables and getThrowables hand out the live lists themselves.
     */
    public static class Metadata {
        private final String contextName;
        private final String resourceName;
        private final List<Table> tables = new ArrayList<>();
        private final List<Throwable> throwables = new ArrayList<>();
        private DatabaseMetaData databaseMetaData;
        
        public Metadata(String contextName, String resourceName) {
            super();
            this.contextName = contextName;
            this.resourceName = resourceName;
        }
        
        public String getContextName() {
            return contextName;
        }
        
        public String getResourceName() {
            return resourceName;
        }
        
        public List<Table> getTables() {
            return tables;
        }
        
        void addTable(Table table) {
            tables.add(table);
        }
        
        public List<Throwable> getThrowables() {
            return throwables;
        }
        
        void addThrowable(Throwable t) {
            throwables.add(t);
        }
        
        public DatabaseMetaData getDatabaseMetaData() {
            return databaseMetaData;
        }
        
        public void setDatabaseMetaData(DatabaseMetaData databaseMetaData) {
            this.databaseMetaData = databaseMetaData;
        }
        
        /**
         * One row of the getTables result, holding the TABLE_SCHEM and TABLE_NAME columns as the
         * driver reports them.
         */
        public static class Table {
            String name;
            String schema;
            
            public Table(String schema, String name) {
                super();
                this.schema = schema;
                this.name = name;
            }
            
            public String getSchema() {
                return schema;
            }
            public String getName() {
                return name;
            }
        }

        @Override
        public String toString() {
            return "Metadata [" +
            "contextName=" + contextName + ", " +
            "resourceName=" + resourceName + ", " +
            "tables=" + tables + ", " +
            "throwables=" + throwables +
            "]";
        }
    }
}
