/*
 * Base class for named configuration beans. The constructor reads the required @Config name from
 * the concrete class, builds metadata and a ConfigManager for that name, and loads the
 * configuration. The typed getters read values through a dynamic proxy over the manager's config
 * object, and the proxy prefixes the first String argument with the name. The manager, metadata,
 * build coordinates, build time and git state are exposed as managed attributes, and the last
 * three are plain fields filled by setters.
 */
package net.veltano.neo.geppaequo.config;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;

import net.veltano.neo.geppaequo.git.GitRepositoryState;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

public abstract class AbstractConfig implements ContextProvider {

    static final Logger log = LoggerFactory.getLogger(AbstractConfig.class);

    private final ConfigManager serializer;
    
    private final Metadata      metadata;

    /**
     * gav, buildTime and gitRepositoryState stay null until their setters are called, because the
     * constructor never sets them.
     */
    private GAV                 gav;

    private DateTime            buildTime;

    private GitRepositoryState  gitRepositoryState = null;

    
    public AbstractConfig() throws IOException {
        // Config has no @Inherited, so getClass().getAnnotation sees only an annotation placed on
        // the concrete subclass itself, not one on an intermediate superclass.
        Config configAnnotation = getClass().getAnnotation(Config.class);
        if (configAnnotation == null )
            throw new RuntimeException("This class must be annotated with the '" + Config.class.getName() + "' annotation, with a not null, not empty, all-lowercase 'name' attribute." );
        String name = configAnnotation.name();
        // The name must equal its own lowercase form: "app" passes, while "App" fails because
        // toLowerCase gives "app".
        if ( name == null || name.length() == 0 || !name.toLowerCase().equals(name) )
            throw new RuntimeException(Config.class.getName() + ".name (\"" + name + "\") annotation attribute must be not null, not empty, and all lowercase." );
        metadata = new Metadata(name);
        serializer = new ConfigManager(name, this);
        // The manager gets this before the subclass constructor has run, so subclass field
        // initialisers have not yet taken effect while URIs are resolved and configs loaded.
        serializer.resolveConfigURIs();
        serializer.loadConfigs()  ;
    }

    @Override 
    public Context getNamingContext() {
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

    @Managed
    @Nested
    public GAV getGav() {
        return gav;
    }

    public void setGav(GAV gav) {
        this.gav = gav;
    }

    @Managed
    public DateTime getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(DateTime buildTime) {
        this.buildTime = buildTime;
    }

    @Managed(description = "git info")
    @Nested
    public GitRepositoryState getGitRepositoryState() {
        return gitRepositoryState;
    }

    public void setGitRepositoryState(GitRepositoryState gitRepositoryState) {
        this.gitRepositoryState = gitRepositoryState;
    }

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

    public static class GAV {
        private final String g, a, v;
        GAV(String g, String a, String v) {
            this.g = g;
            this.a = a;
            this.v = v;
        }

        @Managed
        public String getGroupId()    {
            return g;
        } 

        @Managed
        public String getArtifactId() {
            return a;
        }

        @Managed 
        public String getVersion()    {
            return v;
        }
    }

    /**
     * Prefixes the first String argument (the key) with the application name
     * before delegating to the merged configuration.
     */
    public class ConfigProxy implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Only the first String argument is prefixed. For example, with name "app",
                // getInt("port") reads "app.port". The prefixed values go into a copy, so the
                // caller's array is left unchanged. A method without arguments gets a null array.
                if (args == null) {
                    args = new Object[0];
                }
                Object[] newArgs = Arrays.copyOf(args, args.length);
                int index=0;
                // The loop stops at the first String, so later Strings keep their original value
                // and non-String arguments before it are passed unchanged.
                for (Object arg : args) {
                    if (arg instanceof String) {
                        newArgs[index] = metadata.name+"."+arg;
                        break;
                    }
                    ++index;
                }
                return method.invoke(serializer.config, newArgs);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the exception thrown by the config
                // method itself.
                throw e.getTargetException();
            } catch (Exception e) {
                // Other reflective failures, such as illegal access or a wrong argument count, are
                // rethrown unchecked with the cause attached.
                throw new RuntimeException("unexpected invocation exception: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Built on the first call to getProxy and reused afterwards.
     */
    private com.typesafe.config.Config proxy;
    
    protected com.typesafe.config.Config getProxy() {
        if (proxy == null) {
            // The proxy implements only the Config interface and uses the config object's class
            // loader, and every call on it goes through ConfigProxy.invoke.
            proxy = (com.typesafe.config.Config) Proxy.newProxyInstance(serializer.config.getClass().getClassLoader(), 
                    new Class[]{com.typesafe.config.Config.class}, 
                    new ConfigProxy());
        }
        return proxy;
    }
    
    ////////////////////////////////////////////////////////////////////////
    /// Cfg getter and setters
    ////////////////////////////////////////////////////////////////////////
    
    protected String get(String key) {
        return getProxy().getString(key);
    }

    protected Integer getInt(String key) {
        return getProxy().getInt(key);
    }

    protected List<? extends Object> getAnyRef(String key) {
        return getProxy().getAnyRefList(key);
    }

    protected List<String> getStringList(String key) {
        return getProxy().getStringList(key);
    }

    /**
     * Unlike the getters, set passes the key to the manager without adding the name prefix here.
     */
    protected void set(String key, Object value) {
        serializer.set(key, value);
    }

    ////////////////////////////////////////////////////////////////////////
    /// MISC
    ////////////////////////////////////////////////////////////////////////

    public void reload() throws IOException {
        // The proxy reads serializer.config on each call, so reads made after a reload go to
        // whatever config object the manager then holds.
        serializer.reload();
    }

}
