/*
 * Gives each named configuration class a layered configuration. The constructor reads the name
 * from the class's Config annotation and builds a ConfigManager for that name. It then resolves
 * and loads the configuration and registers the instance with ConfigRegistry. Subclasses read
 * values through get and getInt, which go through a dynamic proxy over the merged Typesafe config
 * that puts the config name in front of each key. They write through set, which ConfigManager
 * prefixes itself. The manager, the metadata and the git state are exposed as nested JMX
 * attributes.
 */
package net.veltano.neo.geppaequo.config;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.naming.Context;

import net.veltano.neo.geppaequo.git.GitRepositoryState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

/** 
 *  Abstract class all Config extend.
 */
public abstract class AbstractConfig implements ContextProvider {
    
    final static Logger log = LoggerFactory.getLogger(AbstractConfig.class);
    
    private final ConfigManager serializer;
    private final Metadata metadata;
    private GitRepositoryState gitRepositoryState = null;
    private com.typesafe.config.Config proxy = null;
    
    public AbstractConfig() throws IOException {
        // The annotation is looked up on the runtime subclass, not on AbstractConfig.
        final Config configAnnotation = getClass().getAnnotation(Config.class);
        if (configAnnotation == null) {
            throw new RuntimeException("This class must be annotated with the '" + Config.class.getName() + 
                    "' annotation, with a not null, not empty, all-lowercase 'name' attribute.");
        }
        final String name = configAnnotation.name();
        // The name must equal its own lower-case form: "web" passes, while "Web" fails because
        // toLowerCase gives "web".
        if (name == null || name.length()==0 || ! name.toLowerCase().equals(name)) {
            throw new RuntimeException(Config.class.getName() + ".name (\"" + name + "\") annotation attribute must be not null, not empty, and all lowercase."); 
        }        
        metadata = new Metadata(name);
        // Passing this as the ContextProvider means getNamingContext is asked for a naming context
        // while locations are resolved, and that happens inside this constructor.
        serializer = new ConfigManager(name, this);
        // Locations must be resolved before loading, because each source loads only from the URI
        // that resolution set. Registration comes last, so the registry only ever receives a
        // loaded config.
        serializer.resolveConfigURIs();
        serializer.loadConfigs();
        ConfigRegistry.registerConfig(this);        
    }
    
    @Override
    public Context getNamingContext() {
        // A null context makes ConfigManager use the java:comp/env context from JndiUtil when it
        // looks up the application config file path.
        return null;
    }
    
    @Managed
    @Nested
    public ConfigManager getConfiguration() {
        return serializer;
    }
    
    @Managed
    @Nested
    public Metadata getMetadata() {
        return metadata;
    }
    
    @Managed(description = "git info")
    @Nested
    public GitRepositoryState getGitRepositoryState() {
        return gitRepositoryState;
    }

    public void setGitRepositoryState(GitRepositoryState gitRepositoryState) {
        this.gitRepositoryState = gitRepositoryState;
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------------------------------------------------
    protected String get(String key) {
        // Keys are relative to the config name because the proxy adds the prefix, so for config
        // "web", get("port") reads "web.port".
        return getProxy().getString(key);
    }
    protected Integer getInt(String key) {
        return getProxy().getInt(key);
    }
    protected void set(String key, Object value) {
        // ConfigManager adds the name prefix itself, so the key is unprefixed here too. A null or
        // empty-string value removes the key from the application layer, which lets user and
        // system values show through again.
        serializer.set(key, value);
    }
    
    public void reload() throws Exception {
        // Re-reads every layer from its already resolved location, which discards values that were
        // set but not saved.
        serializer.reload();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Metadata
    // -----------------------------------------------------------------------------------------------------------------
    public static class Metadata {
        private final String name;
        Metadata(String name) {
            this.name = name;
        }
        @Managed
        public String getName() {
            return name;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // ConfigProxy
    // -----------------------------------------------------------------------------------------------------------------
    public class ConfigProxy implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            try {
                // Only the first String argument gets the config name prefixed; for config "web",
                // getString("port") reads "web.port". Arguments of other types pass through
                // unchanged.
                // A method without arguments gets a null args array.
                Object[] newArgs = args == null ? new Object[0] : Arrays.copyOf(args, args.length);
                // Counts argument positions so that the prefixed string replaces the original at
                // the same index.
                int newArgIndex = 0;
                for (Object arg : newArgs) {
                    if ( arg instanceof String ) {
                        newArgs[newArgIndex] = metadata.name+"."+arg;
                        break;
                    }
                    newArgIndex++;
                }
                // serializer.config is read on every call, so the proxy always follows the merged
                // config as set and reload replace it.
                return m.invoke(serializer.config, newArgs); // delegate to config after having modified first function's arg
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the exception thrown by the Config
                // method itself.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException("unexpected invocation exception: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Used to load a value out of a config expressed as a simple String, in this case : 
     * <code>getProxy().getString("path1.path2")</code>
     * 
     * rather than rely on the following de-facto standard where the config does not know the name of the config : 
     * <code>config.getString("config_name.path1.path2")</code>
     * 
     * @return a proxied {@link com.typesafe.config.Config} that can be queried without having to use the config object full name
     */
    protected com.typesafe.config.Config getProxy() {
        // Created once and then cached. The class loader comes from the Config instance present at
        // that first call.
        if (proxy == null) {
            proxy = (com.typesafe.config.Config) Proxy.newProxyInstance(
                    serializer.config.getClass().getClassLoader(),
                    new Class[]{com.typesafe.config.Config.class},
                    new ConfigProxy());
        } 
        return proxy;
    }

}
