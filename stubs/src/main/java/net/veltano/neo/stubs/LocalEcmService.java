/*
 * Serves EcmService from OpenCMIS InMemory repositories held in static fields. createRepository
 * records a name and key and adds sap:tags to cmis:document, and connect checks the key and opens
 * a local-binding session that Repositories serves from the shared store. The tenant, user and
 * delete variants throw. Unlike the SAP Document Service, repositories live only in memory and are
 * gone when the JVM stops.
 */
package net.veltano.neo.stubs;

import com.sap.ecm.api.EcmService;
import com.sap.ecm.api.RepositoryAlreadyExistsException;
import com.sap.ecm.api.RepositoryOptions;
import com.sap.ecm.api.ServiceException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.impl.server.AbstractServiceFactory;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.inmemory.ConfigurationSettings;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryService;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.StoreManager;
import org.apache.chemistry.opencmis.inmemory.storedobj.impl.StoreManagerImpl;
import org.apache.chemistry.opencmis.inmemory.types.PropertyCreationHelper;

/**
 * Stands in for the SAP Document Service ({@code com.sap.ecm.api.EcmService}, JNDI {@code java:comp/env/EcmService}):
 * repositories of the OpenCMIS InMemory server, reached through the OpenCMIS local binding, kept in memory for the
 * life of the server. Bound by a {@code <Resource factory="net.veltano.neo.stubs.LocalEcmService"/>}.
 * Only the members that the application calls are implemented.
 */
public class LocalEcmService implements EcmService, ObjectFactory {

    private static final LocalEcmService INSTANCE = new LocalEcmService();

    /** Repository unique name to its key. */
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

    /** The InMemory server, shared by all sessions of the local binding. */
    public static class Repositories extends AbstractServiceFactory {
        static final StoreManager STORE = new StoreManagerImpl();

        static {
            // the InMemory server's own settings: none, its defaults
            ConfigurationSettings.init(new HashMap<>());
        }

        @Override
        public CmisService getService(CallContext context) {
            return new InMemoryService(STORE, context);
        }
    }

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        return INSTANCE;
    }

    @Override
    public Session connect(String uniqueName, String key) {
        String expected = KEYS.get(uniqueName);
        if (expected == null) {
            throw new CmisObjectNotFoundException("no repository named " + uniqueName);
        }
        if (!expected.equals(key)) {
            throw new CmisPermissionDeniedException("wrong key for repository " + uniqueName);
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.LOCAL.value());
        parameters.put(SessionParameter.LOCAL_FACTORY, Repositories.class.getName());
        parameters.put(SessionParameter.REPOSITORY_ID, uniqueName);
        parameters.put(SessionParameter.USER, uniqueName);
        return SessionFactoryImpl.newInstance().createSession(parameters);
    }

    @Override
    public synchronized String createRepository(RepositoryOptions options) {
        String uniqueName = options.getUniqueName();
        if (uniqueName == null || uniqueName.isEmpty() || options.getRepositoryKey() == null) {
            throw new ServiceException("a repository needs a unique name and a key");
        }
        if (KEYS.containsKey(uniqueName)) {
            throw new RepositoryAlreadyExistsException(uniqueName);
        }
        Repositories.STORE.createAndInitRepository(uniqueName, null);
        // documents carry their key~value properties in the multi-valued string property sap:tags
        MutableTypeDefinition document = (MutableTypeDefinition) Repositories.STORE.getTypeManager(uniqueName)
                .getTypeById("cmis:document").getTypeDefinition();
        document.addPropertyDefinition(PropertyCreationHelper.createStringMultiDefinition("sap:tags", "sap:tags", Updatability.READWRITE));
        KEYS.put(uniqueName, options.getRepositoryKey());
        return uniqueName;
    }

    /**
     * This and every member below throw UnsupportedOperationException, unlike the SAP service,
     * which serves them. A repository made here can therefore be neither deleted nor reached per
     * tenant or user.
     */
    @Override
    public Session connect(String uniqueName, String key, String tenant) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connect(String uniqueName, String key, String tenant, Map<String, String> parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connect(String uniqueName, String key, String tenant, Map<String, String> parameters, List<String> x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectForUser(String uniqueName, String key, String user) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectForUser(String uniqueName, String key, String user, String tenant) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectForUser(String uniqueName, String key, String user, String tenant, Map<String, String> parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectForUser(String uniqueName, String key, String user, String tenant, Map<String, String> parameters, List<String> x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectForTenant(String uniqueName, String key, String user, String tenant) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectForTenant(String uniqueName, String key, String user, String tenant, Map<String, String> parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session connectForTenant(String uniqueName, String key, String user, String tenant, Map<String, String> parameters, List<String> x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String createRepository(RepositoryOptions options, String tenant) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteRepository(String uniqueName, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteRepository(String uniqueName, String key, String tenant) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forceDeleteRepository(String uniqueName, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forceDeleteRepositoryForTenant(String uniqueName, String key, String tenant) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forceDeleteRepositoryForAllTenants(String uniqueName, String key) {
        throw new UnsupportedOperationException();
    }
}
