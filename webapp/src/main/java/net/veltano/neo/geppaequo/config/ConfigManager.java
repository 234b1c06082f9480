/*
 * Builds one Typesafe Config from three layers, where application values win over user values and
 * user values win over system values. Each layer is an inner ConfigSource that first resolves a
 * location (resolveConfigURIs) and then parses it (loadConfigs), and these two steps must run in
 * that order because loading reads the resolved uri. The merged result is held in config. set
 * edits only the application layer in memory and re-merges it. The layers are exposed over JMX,
 * reload repeats both steps, and only the application layer can save, writing to the document
 * repository and/or a local file after moving the old file to a timestamped backup.
 */
package net.veltano.neo.geppaequo.config;

import com.google.common.base.Charsets;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

import net.veltano.neo.geppaequo.document.DocumentHelper;
import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;
import net.veltano.neo.geppaequo.jndi.JndiUtil;
import net.veltano.neo.serioulizer.Serioulizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

/**
 * Merges the application, user and system configurations, in that order of
 * precedence.
 */
public final class ConfigManager {

    /**
     * Package-visible and static so the inner source classes and the static dump helpers share one
     * logger.
     */
    static final Logger log = LoggerFactory.getLogger(ConfigManager.class);

    /**
     * Used only by the application source: to test for a repository, to look up document paths, to
     * read the repository stream and to write on save.
     */
    private final DocumentHelper documentHelper = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper();
    private final String applicationName;
    private final ContextProvider contextProvider;
    
    /**
     * applicationName is both the prefix of every key passed to set and the ".<app-name>"
     * directory in every location the sources resolve.
     */
    ConfigManager(String applicationName, ContextProvider contextProvider) {
        this.applicationName = applicationName;
        this.contextProvider = contextProvider;
    }

    /**
     * Null until loadConfigs or set runs; toString reads its origin, so one of those must run
     * first.
     */
    com.typesafe.config.Config config; // hold the current config

    private final ConfigSource system = new ConfigSourceSystem();
    private final ConfigSource user   = new ConfigSourceUser();

    private final ConfigSource application = new ConfigSourceApplication();

    /**
     * HOCON rather than JSON, indented, keeping comments but not origin comments; shared by the
     * debug dumps and by save, so the saved file looks like the logged dump.
     */
    private static final ConfigRenderOptions configRenderOptions = ConfigRenderOptions.defaults().//
            setComments(true). //
            setFormatted(true). //
            setJson(false). //
            setOriginComments(false);

    /**
     * The key is scoped by application name, so with applicationName "app", set("db.url", x)
     * changes "app.db.url". A null or empty string removes that path, which lets the user or
     * system value show through again. The change lives only in memory until the application
     * source saves it, and reload discards it.
     */
    public void set(String originalKey, Object object) {
        String key = applicationName + "." + originalKey;
        if (object == null || object instanceof String && ((String) object).length() == 0) {
            application.setConfig(application.getConfig().withoutPath(key));
        } else {
            // The origin text marks values set this way, so they can be told apart from parsed
            // values when rendering or debugging.
            ConfigValue value = ConfigValueFactory.fromAnyRef(object, "modified at runtime ");
            application.setConfig(application.getConfig().withValue(key, value));
        }
        config = application.getConfig().withFallback( user.getConfig()).withFallback(system.getConfig());
    }

    /**
     * Each source resets and resolves its own uri independently, so the order among the three does
     * not matter, but this must run before loadConfigs.
     */
    void resolveConfigURIs() throws IOException {
        system.resolveLocation();
        user.resolveLocation();
        application.resolveLocation();
    }

    /**
     * Layers load one by one and are then merged with withFallback in precedence order. A base
     * source with no uri keeps its previous config (empty at first), while the application source
     * always starts from empty.
     */
    void loadConfigs() throws IOException {

        application.loadConfig();
        user.loadConfig();
        system.loadConfig();

        config = application.getConfig().withFallback(user.getConfig()).withFallback(system.getConfig());
        dump2debugLog("MERGED", config);
        
    }

    
    @Managed(description = "system configuration")
    @Nested
    public ConfigSource getSystem() {
        return system;
    }

    @Managed(description = "user configuration")
    @Nested
    public ConfigSource getUser() {
        return user;
    }

    @Managed(description = "application configuration")
    @Nested
    public ConfigSource getApplication() {
        return application;
    }

    /**
     * Resolving again picks up locations that have appeared or disappeared since the last load,
     * and the application layer is rebuilt from its source, so runtime edits made through set are
     * lost.
     */
    @Managed(description = "reload and merge all configurations (this will undo any unsaved change)")
    public void reload() throws IOException {
        resolveConfigURIs();
        loadConfigs();
    }
    
    @Override
    public String toString() {
        return config.origin().toString();
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // Inner classes representing config source specialisation
    // ///////////////////////////////////////////////////////////////////////////////
    
    public abstract class AbstractConfigSource implements ConfigSource {
        /**
         * Label used in debug dumps and toString.
         */
        protected final String name;
                
        /**
         * Set only by resolveLocation; null means there is nothing to load.
         */
        protected URI uri;
        /**
         * Starts empty rather than null so the merge in set or loadConfigs works even for a source
         * that never loads.
         */
        protected com.typesafe.config.Config config = ConfigFactory.empty();
        

        protected AbstractConfigSource(String name) {
            this.name = name;
        }

        @Override
        @Managed
        public URI getLocation() {
            return uri;
        }
         
        @Override
        public com.typesafe.config.Config getConfig() {
            return config;
        }
        
        @Override
        public void setConfig(com.typesafe.config.Config config) {
            this.config = config;
        }
        
        @Override
        public abstract void resolveLocation();
        
        @Override
        public String save() throws IOException {
            throw new UnsupportedOperationException();
        }
       
        /**
         * Parses the resolved URL, using the URI text as the origin description shown in dumps.
         * When uri is null, config is left as it was, so an earlier load or an empty layer stays
         * in effect.
         */
        @Override
        public void loadConfig() throws IOException {
            if (uri != null ) {
                config = ConfigFactory.parseURL(uri.toURL(), ConfigParseOptions.defaults().setOriginDescription(uri.toString()));
                ConfigManager.dump2debugLog(name, config);
            } else {
                log.debug("nothing to load, uri is null for {}", getClass().getSimpleName());
            }
        }

        @Override
        public String toString() {
            return name + " " + config.origin().toString();
        }
    }

            
    /**
     * Writes a separator line, then the name with the root origin, then the rendered tree, and
     * flushes so a StringWriter holds the full text afterwards.
     */
    static void dumpConfig(String name, com.typesafe.config.Config config, PrintWriter printWriter) {
        if (printWriter == null) {
            throw new IllegalArgumentException("writer argument cannot be null");
        }

        printWriter.println();
        printWriter.println("^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^");

        printWriter.println(name + " " + config.root().origin());
        printWriter.println(config.root().render(configRenderOptions));
        printWriter.flush();

    }

    /**
     * The dump is rendered only when debug logging is on, so the rendering cost is skipped
     * otherwise.
     */
    static void dump2debugLog(String name, com.typesafe.config.Config config) {
        if (log.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                dumpConfig(name, config, pw);
                log.debug(sw.toString());
            }
        }
    }

    
    public final class ConfigSourceSystem extends AbstractConfigSource {
        
        protected ConfigSourceSystem() {
            super("SYSTEM");
        }
        
        @Override
        public void resolveLocation() {
            // Reset first so a location from an earlier resolve is not kept when neither resource
            // is found now.
            uri = null;
            
            String DEFAULT_PREFIX = "/META-INF/resources/wizardry";
                    
            // For applicationName "app" this gives "/META-INF/resources/wizardry/.app/"; the test
            // file is tried before application.conf, so a test resource on the classpath takes
            // over.
            String start = DEFAULT_PREFIX + "/." + applicationName + "/";
            String uriAsStringForTest = start + "application-test.conf";
            String uriAsString = start + "application.conf";

            uri = resolveLocationClasspath(uriAsStringForTest);
            
            if (uri == null) {
                uri = resolveLocationClasspath(uriAsString);
            }
        }
    }
        
    
    public final class ConfigSourceUser extends AbstractConfigSource {
    
        protected ConfigSourceUser() {
            super("USER");
        }
       
        @Override
        public void resolveLocation() {
            // Reset so a file deleted since the last resolve stops being used.
            uri = null;
            
            // a file 'application.conf' under the current user home in a directory '.<app-name>'
            // could be '/home/user/.<app-name>/application.conf' on Linux
            File userHome = new File(System.getProperty("user.home"));
            File userAppConfigDir = new File(userHome, "." + applicationName);
            File userAppConfigFile = new File(userAppConfigDir, "application.conf");
            
            // The uri is set only when the file exists, so a missing file leaves uri null and
            // loadConfig keeps the layer's current content.
            if (userAppConfigFile.exists()) {
                uri = userAppConfigFile.toURI();
            } else {
                ConfigManager.log.warn("File '" + userAppConfigFile.getAbsolutePath() + "' does not exist.");
            }
        }
    }
        
        
    public final class ConfigSourceApplication extends AbstractConfigSource {

        protected ConfigSourceApplication() {
            super("APPLICATION");
        }

        @Override
        public void resolveLocation() {

            // Three places are tried in priority order: the repository when one is present, then a
            // JNDI binding, then the first path the document helper returns. Once a repository uri
            // is built, JNDI and document paths are not consulted.
            uri = null;
            
            // In the document repository, "/.<app-name>/application.conf"
            if (documentHelper.hasECM()) {
                String path = "/." + applicationName + "/application.conf";
                try {
                    // The three-argument constructor takes scheme, scheme-specific part and
                    // fragment, giving "cmis:/.app/application.conf"; because the part starts with
                    // "/", getPath later returns "/.app/application.conf".
                    uri = new URI("cmis", path, null);
                } catch (URISyntaxException ignored) {
                    log.warn("'cmis:{}' is not a valid URI. Exception: {}", path, ignored.getMessage());
                }
            }

                   
            if (uri == null) {
                // a name '/.<app-name>/application.conf' in the JNDI context, of type File,
                // or of type String whose value contains the full path
                String path = getFilePathFromJNDI();
                // An empty string from JNDI is treated like no binding, so the code falls through
                // to the document-helper search.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    uri = file.toURI();
                } else {
                    // through the document helper, as a path /.<app-name>/application.conf
                    Path relativePath = Paths.get("/."+applicationName, "application.conf");
                    try {
                        List<String> documentPaths = documentHelper.getDocumentPaths(relativePath);
                        // Only the first returned path is used; an empty list leaves uri null.
                        if (documentPaths.size() > 0) {
                            uri = new File(documentPaths.get(0)).toURI();
                        }
                    } catch (IOException ignoredIo) {
                        log.warn("ignoring {} raised by documentHelper.getDocumentPaths(\"{}\"): {}", ignoredIo.getClass().getName(),
                                relativePath, ignoredIo.getMessage());
                    }
                }
            }
           
        }

        @Override
        public void loadConfig() throws IOException {
            // Reset first, so a missing, unreadable or unparsable source gives an empty layer
            // rather than stale or runtime-set values. Schemes other than cmis and file also end
            // with an empty layer.
            config = ConfigFactory.empty();

            if (uri != null && uri.getScheme() != null) {
                String applicationConfigAsAString = null;
                
                if (uri.getScheme().equals("cmis")) {
                    // Read the application.conf from the repository
                    try {
                        // Reads the whole repository document into a string, using the path part
                        // of the cmis URI as the repository path.
                        applicationConfigAsAString = Serioulizer.read(documentHelper.getStream(Paths.get(uri.getPath())).getInputStream());
                    } catch (IOException e) {
                        log.warn("IOException: '{}' not found.", uri);
                    }
                    
                    
                } else if (uri.getScheme().equals("file")) {
                    // Read the application.conf from the local repository. i.e: a file.
                    File file = new File(uri.getPath());
                    if (!file.exists()) {
                        ConfigManager.log.warn("file '{}' not found.", file.getAbsolutePath());
                    } else {
                        // Read as UTF-8 line by line, and any failure is turned into a null string
                        // so nothing is parsed.
                        try (Reader fileReader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8.name());) {
                            applicationConfigAsAString = reader2String(fileReader);
                        } catch(Exception ignored) {
                            ConfigManager.log.warn("error reading '{}': {}", uri, ignored.getMessage());
                            applicationConfigAsAString = null;
                        }
                    }
                }

                if (applicationConfigAsAString != null) {
                    try {
                        // On a parse error config stays empty, and the dump below still runs and
                        // shows the empty layer.
                        config = ConfigFactory.parseString(applicationConfigAsAString,
                                ConfigParseOptions.defaults().setOriginDescription(uri.toString()));
                    } catch (Exception ignored) {
                        log.error("[" + name + "] error loading configuration from " + uri.toString(), ignored);
                    }
                    ConfigManager.dump2debugLog(name, config);
                }
            }
        }

        @Override
        @Managed(description = "save application configuration")
        public String save() throws IOException {
            // Passing null means the local target must come from a file uri.
            String ret = save(null);
            log.info(ret);
            return ret;
        }
        
        String save(File fileArgument) throws IOException {
                        
            // Checked first so nothing is written or renamed when there is no config.
            if (config == null) {
                return "Current application config is null. This is a bug. Contact the administrator.";
            }
            
            // The repository write happens for any uri with a scheme, file included, and comes
            // before the local target is decided; a cmis uri with no file argument is therefore
            // written to the repository and then reaches the IOException below.
            if (uri != null && uri.getScheme() != null) {
                // write through the document helper
                String configAsAString = config.root().render(configRenderOptions);
                documentHelper.write(Paths.get(uri.getPath()), Serioulizer.createStream(configAsAString));
            }
            
            // back up the existing file under a timestamped name
            String standardName;
            if (fileArgument != null) {
                standardName = fileArgument.getCanonicalPath();
            } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals("file")) {
                standardName = uri.getPath();
            } else {
                throw new IOException("uri is null, " +
                        "or uri.scheme is null, " +
                            "or uri.scheme is not 'file' : nowhere to save ...");
            }
            String timestampedName;
            // The timestamp goes before the last dot of the file name, so "application.conf" becomes
            // "application-yyyyMMdd.HHmmss.conf". A file name without a dot gets the timestamp
            // appended.
            int lastDot = standardName.lastIndexOf('.');
            // The dot must come after the last separator of either kind, so a dot inside a
            // directory name is ignored. Example: "/srv/.app/config" has its last dot in ".app",
            // before the last '/', so the result is "/srv/.app/config-yyyyMMdd.HHmmss".
            if (lastDot > standardName.lastIndexOf(File.separatorChar) && lastDot > standardName.lastIndexOf('/')) {

                // getTimeStamp already starts with '-', so no separator is added here.
                timestampedName = standardName.substring(0, lastDot) + ConfigManager.getTimeStamp() + standardName.substring(lastDot);
            } else {
                timestampedName = standardName + ConfigManager.getTimeStamp();
            }
            File backup = new File(timestampedName);
            // Moves the current file aside before a new file is created under the same name; the
            // rename result is not checked, so writing goes ahead either way.
            new File(standardName).renameTo(backup);
            File newConfig = new File(standardName);

            // write into local file
            try (Writer fileWriter = new OutputStreamWriter(new FileOutputStream(newConfig), Charsets.UTF_8.name())) {
                String configAsAString = config.root().render(configRenderOptions);
                fileWriter.write(configAsAString);
                fileWriter.flush();
            }

            // Returned rather than thrown or only logged, so the JMX caller sees both canonical
            // paths.
            return "New configuration saved to \n\t" + newConfig.getCanonicalPath() + "\nPrevious configuration backuped to \n\t"
                    + backup.getCanonicalPath();

        }
        
    }
    

    // ///////////////////////////////////////////////////////////////////////////////
    // Various utility methods
    // ///////////////////////////////////////////////////////////////////////////////
   

    /**
     * Looks up "/.&lt;app-name&gt;/application.conf" in the naming context of the
     * context provider, or in the "java:comp/env" context when there is none.
     * The bound object can be a File or a String containing the full path.
     * @return the full path of the configuration file, or null
     */
    private String getFilePathFromJNDI() {
        String ret = null;
        String contextString = null;
        
        // The provider's context takes precedence; java:comp/env is used only when the provider
        // returns null.
        Context ctx = contextProvider.getNamingContext();
        
        if (ctx == null) {
            try {
                ctx = new JndiUtil("java:comp/env").getContext();
                // Set only on this fallback path, and used solely to make the log messages
                // readable.
                contextString = "java:comp/env";
            } catch (NamingException e) {
                log.warn("'java:comp/env' naming context not found. Exception is [" + e.getMessage() + "]");
                return null;
            }
        }

        String lookupName = "/." + applicationName + "/application.conf";

        try {
            // Any lookup failure, an unbound name included, goes to the catch and the method
            // returns null. A value that is neither a File nor a non-empty string is logged as a
            // wrong type and also gives null.
            Object obj = ctx.lookup(lookupName);
            if (obj instanceof File) {
                ret = ((File) obj).getAbsolutePath();
            } else if (obj.toString().length() > 0) {
                ret = obj.toString();
            } else {
                log.warn("Name '{}' in JNDI context '{}' must be of type File or String", lookupName, contextString != null ? contextString : ctx);
            }
        } catch (Exception ignored) {
            log.warn("Name '{}' not found in JNDI context '{}'.", lookupName, contextString != null ? contextString : ctx);
        }

        return ret;
    }


    /**
     * SimpleDateFormat is not thread safe, access is synchronized
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("-yyyyMMdd.HHmmss");

    /**
     * The pattern's leading '-' makes the stamp directly insertable before a file extension.
     */
    private static String getTimeStamp() {
        synchronized (FORMAT) {
            return FORMAT.format(new Date());
        }
    }

    /**
     * @param reader
     *            the reader to be read
     * @return the reader content as a string
     * @throws IOException
     */
    private static String reader2String(Reader reader) throws IOException {
        // Each line is followed by "\n", so CRLF endings become LF and a final newline is added
        // even when the input has none. Closing the BufferedReader also closes the reader passed
        // in.
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * The path starts with "/", so getResource resolves it from the classpath root rather than
     * from this class's package.
     */
    private static URI resolveLocationClasspath(String resourcePath) {
        URI uri = null;
        try {
            URL url = ConfigManager.class.getResource(resourcePath);
            if (url == null) {
                log.warn("'{}' not found on the classpath.", resourcePath);
            } else {
                // Spaces in the URL's external form would make the URI constructor throw; other
                // illegal characters still throw, are caught below, and give null.
                String urlNoSpaces = url.toExternalForm().replace(" ", "%20");
                uri = new URI(urlNoSpaces);
            }
        } catch (Exception e) {
            log.warn("'{}' not found on the class path, or cannot convert classpath to a valid URI : {}", resourcePath, e);
        }
        return uri;
    }

    /**
     * Contract shared by the three layers: resolveLocation fills the location, loadConfig parses
     * it into the config held by getConfig and setConfig, and save is supported only where a
     * subclass overrides it.
     */
    interface ConfigSource {
        URI getLocation(); // to be exposed in JMX console
        
        com.typesafe.config.Config getConfig();
        void setConfig(com.typesafe.config.Config config);
        
        void resolveLocation();
        void loadConfig() throws IOException;
        
        String save() throws IOException;
        
        @Override
        String toString();
    }
}
