/*
 * Holds the geppaequo settings. Most getters read a key through the inherited get, getInt,
 * getStringList or getProxy lookups, and most setters write back with set under the same key.
 * Environment values for an on-premise proxy, an account and an application are read once in the
 * constructor, and the machine's host name once at class load. Grouped settings (swagger,
 * lifebuoy, oauth, branding) come back as small holder objects built from dotted keys such as
 * branding.home whenever their field is null. matchNonProxyHosts and getProxyIfNeeded combine
 * proxyHost, proxyPort and nonProxyHosts to decide whether a target host goes through an HTTP
 * proxy.
 */
package net.veltano.neo.geppaequo.config.geppaequo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

import org.weakref.jmx.Managed;

/**
 * The registry scan instantiates this class through its public no-argument constructor and
 * registers it under the name geppaequo, so the class must stay public and non-abstract to be
 * found.
 */
@Config(name = "geppaequo")
public class GeppaequoConfig extends AbstractConfig {


    /**
     * Null unless the constructor's environment check and its port parse both succeed; being
     * final, it never changes after construction.
     */
    private final HostNameAndPort onPremiseProxy;
    private final String consumerAccount;
    private final String application;

    /**
     * Environment values are read once here. An unset HC_ACCOUNT or HC_APPLICATION leaves the
     * matching field null.
     */
    public GeppaequoConfig() throws IOException {
        // Collected in a local first because the final field may be assigned only once, after the
        // try/catch has settled on a value.
        @SuppressWarnings("PMD.AccessorMethodGeneration")
        HostNameAndPort tmpOnPremiseProxy = null;
            
        String proxyHost = System.getenv("HC_OP_HTTP_PROXY_HOST");
        String proxyPortAsAString = System.getenv("HC_OP_HTTP_PROXY_PORT");
        String globalhost = System.getenv("HC_GLOBAL_HOST");
        // The on-premise proxy exists only when all three variables are set and HC_GLOBAL_HOST
        // equals this exact host name. Otherwise it stays null.
        if (proxyHost != null && proxyPortAsAString != null && globalhost != null && globalhost.equals("int.sap.hana.ondemand.com")) {
            try {
                // A port of "8080" gives 8080. A value like "80a" or " 8080" fails parsing and
                // leaves no proxy, rather than failing construction.
                int proxyPort = Integer.parseInt(proxyPortAsAString);
                tmpOnPremiseProxy = new HostNameAndPort(proxyHost, proxyPort);
            } catch (NumberFormatException e) {
                tmpOnPremiseProxy = null;
            }
        }
        onPremiseProxy = tmpOnPremiseProxy;
        
        consumerAccount = System.getenv("HC_ACCOUNT");
        application = System.getenv("HC_APPLICATION");
    }

    public String getKeyStorePwd() {
        return get("keyStorePwd");
    }
    
    @Managed 
    public String getKeyAlias() {
        return get("keyAlias");
    }
    
    public String getKeyPwd() {
        return get("keyPwd");
    }
    
    @Managed
    public String getTitle() {
        return get("title");
    }
    
    @Managed
    public void setTitle(final String title) {
        set("title", title);
    }
    
    @Managed
    public String getUser() {
        return get("user");
    }
    
    @Managed
    public Boolean getShowGithubRibbon() {
        // Goes through getProxy().getBoolean rather than get, so the value comes back as a Boolean
        // instead of a String.
        return getProxy().getBoolean("showGithubRibbon");
    }
    
    @Managed
    public void setShowGithubRibbon(final Boolean showGithubRibbon) {
        set("showGithubRibbon", showGithubRibbon);
    }
    
    @Managed
    public String getGitURL() {
        return get("gitURL");
    }
    
    @Managed
    public void setGitURL(final String gitURL) {
        set("gitURL", gitURL);
    }
    
    @Managed
    public String getAetherURL() {
        return get("aetherURL");
    }
    
    @Managed
    public void setAetherURL(final String aetherURL) {
        set("aetherURL", aetherURL);
    }

    
    /**
     * Value holder for the swagger.context key; its field is set only in the constructor.
     */
    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    public static class Swagger {
        final String context;
        @SuppressWarnings("PMD.AccessorMethodGeneration")
        public Swagger(final String context) {
            this.context = context;
        }
        @SuppressWarnings("PMD.MethodReturnsInternalArray")
        public String getContext() {
            return context;
        }
    }
    
    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    Swagger swagger = null;
    
    @Managed
    public Swagger getSwagger() {
        // While the field is null, a new Swagger is built from swagger.context on every call, so
        // nothing is cached.
        if (swagger == null) {
            return new Swagger(get("swagger.context"));
        }
        return swagger;
    }
    
    @Managed
    public void setSwagger(final Swagger swagger) {
        set("swagger", swagger);
    }

    
    /**
     * Keeps the include and exclude lists and the titles map by reference, so a caller who changes
     * them changes what this holder returns.
     */
    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    public static class LifeBuoy {
        final Boolean active;
        final List<String> includes;
        final List<String> excludes;
        final Map<String,String> titles;
        @SuppressWarnings("PMD.AccessorMethodGeneration")
        public LifeBuoy(final Boolean active, final List<String> includes, final List<String> excludes, final Map<String,String> titles) {
            this.active = active;
            this.includes = includes;
            this.excludes = excludes;
            this.titles = titles;
        }
        @SuppressWarnings("PMD.MethodReturnsInternalArray")
        public Boolean getActive() {
            return active;
        }
        @SuppressWarnings("PMD.MethodReturnsInternalArray")
        public List<String> getIncludes() {
            return includes;
        }
        @SuppressWarnings("PMD.MethodReturnsInternalArray")
        public List<String> getExcludes() {
            return excludes;
        }
        
        @SuppressWarnings("PMD.MethodReturnsInternalArray")
        public Map<String,String> getTitles() {
            return titles;
        }
    }
    
    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    LifeBuoy lifeBuoy = null;
    
    @Managed
    public LifeBuoy getLifebuoy() {
        // While the field is null, a new LifeBuoy is assembled from the lifebuoy.* keys on every
        // call, so two calls return distinct objects.
        if (lifeBuoy == null) {
            @SuppressWarnings("PMD.PrematureDeclaration")
            Object titlesAsObject = getProxy().getAnyRef("lifebuoy.titles");
            Map<String,String> titlesAsMap = null;
            if (titlesAsObject != null) {
                // Titles are kept only when the stored value is a Map. The cast does not check
                // that its keys and values are Strings.
                if (titlesAsObject instanceof Map) {
                    titlesAsMap = Map.class.cast(titlesAsObject);
                }
            }
            return new LifeBuoy(
                    getProxy().getBoolean("lifebuoy.active"), 
                    getStringList("lifebuoy.includes"), 
                    getStringList("lifebuoy.excludes"),
                    titlesAsMap);
        }
        return lifeBuoy;
    }
    
    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    @Managed
    public void setLifebuoy(final LifeBuoy lifebuoy){
        set("lifebuoy", lifebuoy);
    }
    
    @Managed
    public String getSnapshotServerType() {
        return get("snapshotServerType");
    }
    
    @Managed
    public void setSnapshotServerType(final String snapshotServerType) {
        set("snapshotServerType", snapshotServerType);
    }
    
    @Managed
    public String getSnapshotServerBaseURL() {
        return get("snapshotServerBaseURL");
    }
    
    @Managed
    public void setSnapshotServerBaseURL(final String snapshotServerBaseURL) {
        set("snapshotServerBaseURL", snapshotServerBaseURL);
    }
    
    @Managed
    public String getSnapshotServerRepository() {
        return get("snapshotServerRepository");
    }
    
    @Managed
    public void setSnapshotServerRepository(final String snapshotServerRepository) {
        set("snapshotServerRepository", snapshotServerRepository);
    }
    
    @Managed
    public String getReleaseServerType() {
        return get("releaseServerType");
    }
    
    @Managed
    public void setReleaseServerType(final String releaseServerType) {
        set("releaseServerType", releaseServerType);
    }
    
    @Managed
    public String getReleaseServerBaseURL() {
        return get("releaseServerBaseURL");
    }
    
    @Managed
    public void setReleaseServerBaseURL(final String releaseServerBaseURL) {
        set("releaseServerBaseURL", releaseServerBaseURL);
    }
    
    @Managed
    public String getReleaseServerRepository() {
        return get("releaseServerRepository");
    }
    
    @Managed
    public void setReleaseServerRepository(final String releaseServerRepository) {
        set("releaseServerRepository", releaseServerRepository);
    }
    
    @Managed
    public String getProxyHost() { 
        return get("proxyHost"); 
    }
    
    @Managed
    public int getProxyPort() { 
        // Returned as a primitive int; getProxyIfNeeded treats -1 as meaning no port.
        return getInt("proxyPort");
    }   
    
    @Managed
    public String getNonProxyHosts() {
        return get("nonProxyHosts");
    }
    
    /**
     * Assigned once in the static block further down; it stays null when the host lookup fails.
     */
    final static String localhostName;
    
    public String getLocalhostName() {
        return localhostName == null ? "unknown" : localhostName;
    }

    /**
     * Null when the environment did not give a proxy host and a numeric port together with the
     * expected global host.
     */
    public HostNameAndPort getOnPremiseProxy() {
        return onPremiseProxy;
    }

    public String getConsumerAccount() {
        return consumerAccount;
    }
    
    public String getApplication() {
        return application;
    }
    
    /**
     * Immutable host and port pair, built only by the constructor from the proxy environment
     * variables.
     */
    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    public static class HostNameAndPort {
        final String host;
        final int port;
        public HostNameAndPort(final String host, final int port) {
            this.host = host;
            this.port = port;
        }
        @SuppressWarnings("PMD.MethodReturnsInternalArray")
        public String getHost() {
            return host;
        }
        public int getPort() {
            return port;
        }
    }

    /**
     * A null or empty host never matches. The machine's own name always matches, case-sensitively.
     * Otherwise entries of nonProxyHosts are tried in order and the first match wins.
     */
    public boolean matchNonProxyHosts(final String host) {
        if (host == null || host.length() == 0) 
            return false;
        
        if (localhostName != null && localhostName.equals(host))
            return true;
        
        String nonProxyHosts = getNonProxyHosts();
        // The pipe is escaped because split takes a regex, and a bare '|' would split between
        // every character. "localhost|*.corp" gives two entries.
        String[] split = nonProxyHosts.split("\\|");
                
        // Entries are tested as typed, with no trimming: " localhost" with a leading space never
        // equals "localhost", and an empty nonProxyHosts splits into one empty entry that matches
        // no non-empty host.
        for (String nonproxyhost : split) {
            int star = nonproxyhost.indexOf('*');
            
            if (star == -1) {
                // Entries without '*' compare case-insensitively, so LOCALHOST in the list matches
                // a request for localhost.
                if (nonproxyhost.toLowerCase().equals(host.toLowerCase())) {
                    return true;
                }
            } else if (star == 0) {
                // A leading '*' turns the rest into a case-insensitive substring test. "*.corp"
                // matches "a.corp" and also "a.corp.net", and a lone "*" matches every host.
                String shorternonproxyhost = nonproxyhost.substring(1);
                if (host.toLowerCase().contains(shorternonproxyhost.toLowerCase())) {
                    return true;
                } 
            } else {
                // A '*' anywhere else throws, but only once the loop reaches that entry, so an
                // earlier match still returns true.
                throw new UnsupportedOperationException("not supported nonproxyhost [" + nonproxyhost + "]: only '*' at the beginning of a nonproxyhost is supported");
            }
        }
        
        return false;
    }
    
    /**
     * Returns a proxy URL, or null when no proxy host is configured or the host is excluded. An
     * exception from matchNonProxyHosts propagates to the caller.
     */
    public String getProxyIfNeeded(final String host) {        
        // An empty proxy host counts like null, so null is returned before nonProxyHosts is
        // consulted.
        if ( getProxyHost() == null 
            || 
             getProxyHost().isEmpty() 
            ||
             matchNonProxyHosts(host)
           ) {
            return null;    
        }
        else {
            if ( getProxyPort() == -1 ) {
                return "http://" + getProxyHost();
            }
            else {
                return "http://" + getProxyHost() + ":" + getProxyPort();
            }
        }
    }
    
    /**
     * Holds only the oauth.active flag.
     */
    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    public static class OAuth {
        final Boolean active;
        @SuppressWarnings("PMD.AccessorMethodGeneration")
        public OAuth(final Boolean active) {
            this.active = active;
        }
        @SuppressWarnings("PMD.MethodReturnsInternalArray")
        public Boolean getActive() {
            return active;
        }
    }
    
    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    OAuth oauth = null;
    
    @Managed
    public OAuth getOAuth() {
        // While the field is null, a new OAuth is built from oauth.active on each call.
        if (oauth == null) {
            return new OAuth(getProxy().getBoolean("oauth.active"));
        }
        return oauth;
    }
       
    @Managed
    public void setOAuth(final OAuth oauth) {
        set("oauth", oauth);
    }
    
    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    public static class Branding {
        final String extraStylesheet;
        final String home;
        final Boolean isNavbarLight;
        final String navbarBg;
        final String copyright;
        @SuppressWarnings("PMD.AccessorMethodGeneration")
        public Branding(
                final String extraStylesheet, 
                final String home, 
                final Boolean isNavbarLight,
                final String navbarBg,
                final String copyright) {
            this.extraStylesheet = extraStylesheet;
            this.home = home;
            this.isNavbarLight = isNavbarLight;
            this.navbarBg = navbarBg;
            this.copyright = copyright;
        }
        @Managed
        public String getExtraStylesheet() {
            return extraStylesheet;
        }
        @Managed
        public String getHome() {
            return home;
        }
        @Managed
        public Boolean getIsNavbarLight() {
            return isNavbarLight;
        }
        @Managed
        public String getNavbarBg() {
            return navbarBg;
        }
        @Managed
        public String getCopyright() {
            return copyright;
        }
    }

    @SuppressWarnings("PMD.CommentDefaultAccessModifier")
    Branding branding = null;
    
    static {
        // Runs once at class load. A lookup failure is printed and leaves localhostName null,
        // which getLocalhostName reports as "unknown".
        InetAddress addr = null;
        try {
            addr = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        localhostName = addr == null ? null : addr.getHostName(); 
    }
    
    @Managed
    public Branding getBranding() {
        if (branding == null) {
            // While the field is null, a fresh Branding is read from the branding.* keys on each
            // call.
            return new Branding(
                    get("branding.extraStylesheet"), 
                    get("branding.home"), 
                    getProxy().getBoolean("branding.isNavbarLight"),
                    get("branding.navbarBg"),
                    get("branding.copyright"));
        }
        return branding;
    }
    
    @Managed
    public void setBranding(final Branding branding) {
        set("branding", branding);
    }
}
