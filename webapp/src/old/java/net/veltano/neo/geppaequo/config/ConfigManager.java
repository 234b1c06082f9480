/*
 * Builds one merged Typesafe configuration for an application name from three layers: classpath
 * resources, a file in the user's home, and an application layer. The application layer comes from
 * CMIS when an ECM service is present, otherwise from a path bound in JNDI, otherwise from
 * DocumentHelper. resolveConfigURIs must run before loadConfigs, because each source loads only
 * from the URI that resolution stored. Merging gives application values precedence over user
 * values, and user values over system values. set edits only the application layer and rebuilds
 * the merge. The application source's save writes that layer back to CMIS, or to a file after
 * renaming the previous file to a timestamped backup.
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

import net.veltano.neo.geppaequo.cmis.ECMHelper;
import net.veltano.neo.geppaequo.cmis.ECMListener;
import net.veltano.neo.geppaequo.document.DocumentHelper;
import net.veltano.neo.geppaequo.jndi.JndiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

public final class ConfigManager {

    final static Logger log = LoggerFactory.getLogger(ConfigManager.class);
    
    private final String applicationName;
    /**
     * Supplies the naming context that getFilePathFromJNDI searches. A null context from it
     * switches the lookup to java:comp/env.
     */
    private final ContextProvider contextProvider;
    // responsables for configs I/O
    // USER : user's home .applicationName/application.conf
    // SYSTEM : /META-INF/resources/wizardry/.applicationName/application-test.conf
    //      if not found, then /META-INF/resources/wizardry/.applicationName/application.conf
    // MERGED : as of Typesafe implementation

    com.typesafe.config.Config config;

    ConfigManager(String applicationName, ContextProvider contextProvider) {
        this.applicationName = applicationName;
        this.contextProvider = contextProvider;
    }

    /** Non-persisted. Loaded from classpath. */
    private final ConfigSource system = new ConfigSourceSystem();
    
    /** Persisted (by hand only, change from FS) */
    private final ConfigSource user = new ConfigSourceUser();
    
    /** Persisted (by app) */
    private final ConfigSource application = new ConfigSourceApplication();    

    /**
     * The render options produce formatted HOCON rather than JSON, keep comments and drop origin
     * comments. Both the debug dumps and save use them.
     */
    private static final ConfigRenderOptions configRenderOptions = 
            ConfigRenderOptions.defaults()
            .setComments(true)
            .setFormatted(true)
            .setJson(false)
            .setOriginComments(false);
    
    // -----------------------------------------------------------------------------------------------------------------
    // set value
    // -----------------------------------------------------------------------------------------------------------------
    public void set(String originalKey, Object object) {
        // For application "web", set("port", 8080) writes the key "web.port" into the application
        // layer.
        String key = applicationName + "." + originalKey;
        if (object == null || (object instanceof String && ((String)object).length()==0)) {
            // Removing the path rather than storing an empty value lets the user or system value
            // for the same key apply again.
            application.setConfig(application.getConfig().withoutPath(key));
        } else {
            // fromAnyRef converts plain Java values such as numbers, strings, lists and maps. The
            // description becomes the value's origin.
            ConfigValue value = ConfigValueFactory.fromAnyRef(object, "modified at runtime ");
            application.setConfig(application.getConfig().withValue(key, value));
        }
        // Rebuilds the merge with the same precedence as loadConfigs. Nothing is written to
        // storage until save is called.
        config = application.getConfig().withFallback(user.getConfig()).withFallback(system.getConfig());
    }

    // -----------------------------------------------------------------------------------------------------------------
    // load/save configs
    // -----------------------------------------------------------------------------------------------------------------
    
    void resolveConfigURIs() throws IOException {
        system.resolveLocation();
        user.resolveLocation();
        application.resolveLocation();
    }
    
    void loadConfigs() throws IOException {
        // loads configs: 1st application, then user, last system
        application.loadConfig();
        user.loadConfig();
        system.loadConfig();
        
        // Merge configs with application first, then user, and last system as fallbacks
        config = application.getConfig().withFallback(user.getConfig()).withFallback(system.getConfig());
        // The merged result is rendered only when debug logging is enabled.
        dump2debugLog("MERGED", config);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Abstract ConfigSource
    // -----------------------------------------------------------------------------------------------------------------
    
    public abstract class AbstractConfigSource implements ConfigSource {

        protected final String name;
        protected URI uri;
        /**
         * Starts as the empty config, so merging works even for a source whose location could not
         * be resolved.
         */
        protected com.typesafe.config.Config config = ConfigFactory.empty();
                
        protected AbstractConfigSource(String name) {
            this.name = name;
        }
        
        @Managed
        @Override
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
        
        // -------------------------------------------------------------------------------------------------------------
        // Resolve location (convert logical name to uri)
        // -------------------------------------------------------------------------------------------------------------
        @Override
        abstract public void resolveLocation();
        
        // -------------------------------------------------------------------------------------------------------------
        // Save configuration
        // -------------------------------------------------------------------------------------------------------------
        @Override
        public String save() throws IOException {
            // Only the application source overrides this, so saving the system or user layer
            // through JMX fails.
            throw new UnsupportedOperationException();
        }

        // -------------------------------------------------------------------------------------------------------------
        // Load configuration
        // -------------------------------------------------------------------------------------------------------------
        @Override
        public void loadConfig() throws IOException {
            // With a null URI, the config loaded earlier is kept as it is, not reset to empty.
            if (uri != null) {
                // The origin description is set to the URI, so origin() reports where the values
                // came from.
                config = ConfigFactory.parseURL(
                        uri.toURL(), 
                        ConfigParseOptions.defaults().setOriginDescription(uri.toString())
                        );
                dump2debugLog(name, config);
            } else {
                log.debug("nothing to load, uri is null for {}", this.getClass().getSimpleName());
            }
        }

        @Override
        public String toString() {
            return name + " " + config.origin().toString();
        }
        
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------------------------------------------------------
    
    static void dumpConfig(String name, com.typesafe.config.Config config, PrintWriter printWriter) {
        // A null writer is rejected up front rather than failing on the first println.
        if (printWriter == null) {
            throw new IllegalArgumentException("writer argument cannot be null");
        }
        printWriter.println();
        printWriter.println("^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^  ^");
        // The header line names the layer and its origin, so the dumps of different layers can be
        // told apart in the log.
        printWriter.println(name + " " + config.root().origin());
        printWriter.println(config.root().render(configRenderOptions));
        printWriter.flush();
    }    
    
    static void dump2debugLog(String name, com.typesafe.config.Config config) {
        // Rendering the whole tree is skipped unless debug logging is enabled.
        if (log.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            // Closing the PrintWriter only closes the StringWriter, whose text is still read
            // inside the block.
            try (PrintWriter pw = new PrintWriter(sw);) {
                dumpConfig(name, config, pw);
                log.debug(sw.toString());
            }
        }
    }
    
    public final class ConfigSourceSystem extends AbstractConfigSource {
        protected ConfigSourceSystem() {
            super("SYSTEM");
        }
        // -------------------------------------------------------------------------------------------------------------
        // resolve logical URI
        // -------------------------------------------------------------------------------------------------------------
        @Override
        public void resolveLocation() {
            uri = null;
            // The leading slash makes getResource resolve from the classpath root, for example
            // /META-INF/resources/wizardry/.web/application.conf for "web".
            String start = "/META-INF/resources/wizardry/." + applicationName + "/";
            String uriAsStringForTest = start + "application-test.conf";
            String uriAsString = start + "application.conf";
            // A test variant, when present on the classpath, is used in place of the regular
            // application.conf.
            uri = resolveLocationClasspath(uriAsStringForTest);
            if(uri == null) {
                uri = resolveLocationClasspath(uriAsString);
            }
        }        
    }
    
    public final class ConfigSourceUser extends AbstractConfigSource {
        protected ConfigSourceUser() {
            super("USER");
        }
        // -------------------------------------------------------------------------------------------------------------
        // resolve logical URI
        // -------------------------------------------------------------------------------------------------------------
        @Override
        public void resolveLocation() {
            uri = null;
            // For "web", this looks for <user.home>/.web/application.conf.
            File userHome = new File(System.getProperty("user.home"));
            File userAppConfigDir = new File(userHome, "."+applicationName);
            File userAppConfigFile = new File(userAppConfigDir, "application.conf");
            if (userAppConfigFile.exists()) {
                uri = userAppConfigFile.toURI();
            } else {
                // A missing file only logs a warning. The URI stays null, so this layer stays
                // empty.
                log.warn("File '"+userAppConfigFile.getAbsolutePath()+"' does not exist.");
            }
        }        
    }
    
    public final class ConfigSourceApplication extends AbstractConfigSource {
        protected ConfigSourceApplication() {
            super("APPLICATION");
        }
        
        // -------------------------------------------------------------------------------------------------------------
        // resolve logical URI
        // -------------------------------------------------------------------------------------------------------------
        @Override
        public void resolveLocation() {
            uri = null;
            // The candidates are tried in order: CMIS, then a JNDI-bound path, then the first
            // DocumentHelper match. Each later step runs only while the URI is still null.
            if (ECMListener.getEcmService() != null) {  // detect that CMIS is available
                String path = "/." + applicationName + "/application.conf";
                try {
                    // The three-argument URI constructor gives the form
                    // cmis:/.web/application.conf. Because the part after the scheme starts with a
                    // slash, getPath returns /.web/application.conf, which loadConfig and save
                    // pass to ECMHelper.
                    uri = new URI("cmis", path, null);
                } catch (URISyntaxException ignored) {
                    log.warn("'cmis:{}' is not a valid URI. Exception: {}", path, ignored.getMessage());
                }
            }
            if (uri == null) {
                String path = getFilePathFromJNDI();
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // File.toURI yields an absolute file: URI, which is the scheme loadConfig and
                    // save check for.
                    uri = file.toURI();
                } else {
                    Path documentPath = Paths.get("/." + applicationName, "application.conf");
                    try {
                        List<String> documentPaths = DocumentHelper.getDocumentPaths(documentPath);
                        if (documentPaths.size() > 0) {
                            // When several document paths match, only the first is used.
                            uri = new File(documentPaths.get(0)).toURI();
                        }
                    } catch (IOException ignored) {
                        log.warn("ignoring {} raised by DocumentHelper.getDocumentPaths(\"{}\"): {}",
                                new Object[] {ignored.getClass().getName(), documentPath, ignored.getMessage()});
                    }
                }
            }
        }
        
        // -------------------------------------------------------------------------------------------------------------
        // Load configuration
        // -------------------------------------------------------------------------------------------------------------
        @Override
        public void loadConfig() throws IOException {
            // Resets first, so a failed read or an unknown scheme leaves an empty application
            // layer instead of the values from an earlier load.
            config = ConfigFactory.empty();
            if (uri != null && uri.getScheme() != null ) {    // ECM or File
                String applicationConfigAsAString = null;
                if (uri.getScheme().equals("cmis")) {
                    try { // I/O with ECM
                        ECMHelper ecmHelper = ECMListener.getEcmHelper(); // shared: ECMListener closes it at context destroy
                        // A CMIS read error only logs a warning. The string stays null and the
                        // layer stays empty.
                        applicationConfigAsAString = ecmHelper.readUTF8Document(Paths.get(uri.getPath()));
                    } catch (IOException e) {
                        log.warn(e.getMessage());
                    }
                } else
                if (uri.getScheme().equals("file")) {
                    // uri.getPath() gives the decoded path, so a %20 in the URI becomes a space in
                    // the file name.
                    File file = new File(uri.getPath());
                    if (!file.exists()) {
                        log.warn("file '{}' not found.", file.getAbsolutePath());
                    } else {
                        // The file is decoded as UTF-8, the same charset save writes.
                        try (Reader fileReader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8.name()); ) {
                            applicationConfigAsAString = reader2String(fileReader);
                        } catch (Exception ignored) {
                            log.warn("error reading '{}': {}", uri, ignored.getMessage());
                            applicationConfigAsAString = null;
                        }
                    }
                }
                if (applicationConfigAsAString != null) {
                    // parseString is used because the CMIS text and the file text both arrive as
                    // strings. The origin is still set to the URI.
                    config = ConfigFactory.parseString(applicationConfigAsAString,
                            ConfigParseOptions.defaults().setOriginDescription(uri.toString()));
                    dump2debugLog(name, config);
                }
            }
        }

        // -------------------------------------------------------------------------------------------------------------
        // Save configuration
        // -------------------------------------------------------------------------------------------------------------
        @Managed(description = "save application configuration")
        @Override
        public String save() throws IOException {
            // With no explicit file, save writes to the resolved URI, and the result message is
            // logged as well as returned.
            String ret = save(null);
            log.info(ret);
            return ret;
        }
        
        String save(File fileArgument) throws IOException  {
            if (config == null) {
                return "Current application config is null. This is a bug. Contact the administrator."; 
            }
            // The CMIS branch overwrites the document in place and makes no backup.
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("cmis") && uri.getPath() != null) {
                Path path = Paths.get(uri.getPath());
                ECMHelper ecmHelper = ECMListener.getEcmHelper(); // shared: ECMListener closes it at context destroy
                // The application layer's root is rendered in full, so the keys keep their
                // application-name prefix, the same form loadConfig reads back.
                String configAsAString = config.root().render(configRenderOptions);
                ecmHelper.createOrUpdateUTF8Document(path, configAsAString);
                log.debug("\n{}\n saved @ {}", configAsAString, path);
                return "New configuration saved to \n\t"
                        + path;
            } else {
                String standardName;
                // An explicit file argument is used only outside the CMIS branch, where it takes
                // precedence over the file URI.
                if (fileArgument != null) {
                    standardName = fileArgument.getCanonicalPath();
                } else {
                    if (uri != null && uri.getScheme() != null && uri.getScheme().equals("file")) {
                        standardName = uri.getPath();
                    } else {
                        // A URI with any scheme other than cmis or file leaves nowhere to save.
                        throw new IOException("uri is null, or uri.scheme is null, or uri.scheme is not 'file' : nowhere to save ...");
                    }
                }
                String timestampedName;
                // The timestamp goes before the extension, so application.conf becomes
                // application-yyyyMMdd.HHmmss.conf; a name without a dot just gets the timestamp
                // appended.
                int lastDot = standardName.lastIndexOf('.');
                if (lastDot != -1) {
                    timestampedName = standardName.substring(0, lastDot) + getTimeStamp() + standardName.substring(lastDot);
                } else {
                    timestampedName = standardName + getTimeStamp();
                }
                // The result of renameTo is not checked. On a first save with no existing file,
                // the rename does nothing and the write still goes ahead.
                File backup = new File(timestampedName);
                (new File(standardName)).renameTo(backup);
                File newConfig = new File(standardName);
                // FileOutputStream creates the file or truncates it, so it always holds exactly
                // the rendered layer afterwards.
                try (Writer fileWriter = new OutputStreamWriter(new FileOutputStream(newConfig), Charsets.UTF_8.name());) {
                    String configAsAString = config.root().render(configRenderOptions);
                    fileWriter.write(configAsAString);
                    fileWriter.flush();
                    fileWriter.close();
                }
                // The message reports the backup path whether or not the rename took place.
                return "New configuration saved to \n\t"
                        + newConfig.getCanonicalPath()
                        + "\nPrevious configuration backuped to \n\t"
                        + backup.getCanonicalPath();
            }
        }        
    }
    

    /**
     * Looks up the path of the application configuration file in JNDI.
     * @return the path (absolute path if bound as a java.io.File), or null if not found or empty
     */
    private String getFilePathFromJNDI() {
        String ret = null;
        String contextString = null;
        // contextString stays null unless the fallback context is used. The log messages then
        // print the context object itself.
        Context ctx = contextProvider.getNamingContext();
        if (ctx == null) {
            try {
                ctx = JndiUtil.getTomcatEnvContext();
                contextString = "java:comp/env";
            } catch (NamingException e) {
                log.warn("'java:comp/env' naming context not found. Exception is ["+e.getMessage()+"]");
                return null;
            }
        }
        // The same logical name as the CMIS path is used as the JNDI name, for example
        // /.web/application.conf.
        String lookupName = "/." + applicationName + "/application.conf";
        try {
            Object boundValue = ctx.lookup(lookupName);
            // A bound File gives its absolute path. Any other object gives its toString value, as
            // long as that is not empty.
            if (boundValue instanceof File) {
                ret = ((File)boundValue).getAbsolutePath();
            } else if ( boundValue.toString().length() > 0 ) { 
                ret = boundValue.toString();
            } else {
                // An empty bound value returns null here, which sends resolveLocation on to
                // DocumentHelper.
                log.warn("Name '{}' in JNDI context '{}' must be of type File or String", lookupName, contextString!=null?contextString:ctx);
                return null;
            }
        } catch (Exception ignored) {
            // Any lookup failure is logged, and null is returned, so the same fallback applies.
            log.warn("Name '{}' not found in JNDI context '{}'.", lookupName, contextString!=null?contextString:ctx);
            // fall thru
        }
        return ret;
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // jmx get configuration
    // -----------------------------------------------------------------------------------------------------------------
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
    
    // -----------------------------------------------------------------------------------------------------------------
    // jmx reload configuration
    // -----------------------------------------------------------------------------------------------------------------
    @Managed(description = "reload and merge all configurations (this will undo any unsaved change)")
    public void reload() throws Exception {
        // Only reloads from the URIs already resolved and does not resolve locations again.
        // Unsaved set changes are therefore lost, but a file created after startup in a new
        // location is not picked up.
        loadConfigs();
    }
    
    @Override
    public String toString() {
        return config.origin().toString();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Interface ConfigSource
    // -----------------------------------------------------------------------------------------------------------------
    interface ConfigSource {
        URI getLocation();
        com.typesafe.config.Config getConfig(); 
        void setConfig(com.typesafe.config.Config config);
        
        void resolveLocation();
        void loadConfig() throws IOException;
        String save() throws IOException;
        
        @Override
        String toString();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------------------------------------------------------
    private static final DateFormat FORMAT = new SimpleDateFormat("-yyyyMMdd.HHmmss");

    private static String getTimeStamp() {
        String timeStamp;
        // SimpleDateFormat keeps mutable state, so calls on the shared instance are serialized.
        synchronized (FORMAT) {
            // Produces a suffix such as -yyyyMMdd.HHmmss, with the leading dash included in the
            // pattern.
            timeStamp = FORMAT.format(new Date());
        }
        return timeStamp;
    }
    
    /**
     * reader is closed after use
     * @throws IOException
     */
    private static String reader2String(Reader reader)
            throws IOException {
        final StringBuilder stringBuilder = new StringBuilder();
        // Closing the BufferedReader also closes the reader it wraps, which is why the caller does
        // not close it again.
        try (BufferedReader bufferedReader = new BufferedReader(reader);) {
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so every line ends in a single "\n": CRLF
                // input becomes LF, and a final newline is always present.
                stringBuilder.append(line).append("\n");
            }
        }
        return stringBuilder.toString();
    }
    
    private static URI resolveLocationClasspath(String resourcePath) {
        URI uri = null;
        try {
            URL url = ConfigManager.class.getResource(resourcePath);
            if (url == null) {
                log.warn("'{}' not found on the classpath.", resourcePath);
            } else {
                // Spaces are encoded because the URI constructor rejects them, for example in a
                // classpath location whose directory name contains a space.
                String urlNoSpaces = url.toExternalForm().replace(" ", "%20");
                uri = new URI(urlNoSpaces);
            }
        } catch (Exception e) {
            log.warn(
                "'{}' not found on the class path, or cannot convert classpath to a valid URI : {}", 
                resourcePath, e);
        }
        return uri;
    }    
}
