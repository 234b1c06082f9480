package net.veltano.neo.geppaequo.oauth;

import com.sap.cloud.security.oauth2.OAuthAuthorization;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.config.geppaequo.GeppaequoConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet Filter implementation class OAuthFilter
 */
@WebFilter(
        urlPatterns = {
                "/api/*"
         },
        asyncSupported = true 
)
public class OAuthFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(OAuthFilter.class);


    /**
     * Default constructor. 
     */
    public OAuthFilter() {
    }

    /**
     * @see Filter#init(FilterConfig)
     */
    public void init(FilterConfig fConfig) throws ServletException {
    }


    /**
     * @see Filter#destroy()
     */
    public void destroy() {
    }

    /**
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // A request that is not HTTP skips the check entirely and goes straight down the chain.
        if( request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            HttpServletRequest  httpRequest  = (HttpServletRequest)  request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // On refusal, hasPermission has already sent the error status, so returning without
            // calling the chain ends the request.
            if(!hasPermission(httpRequest, httpResponse)) {
                return;
            }
        }
        
        chain.doFilter(request, response);
    }
    
    
    private boolean hasPermission(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        // This lookup sits outside the try, so a failure here propagates out of doFilter instead
        // of producing the 400 below.
        final GeppaequoConfig geppaequoConfig = ConfigRegistry.CONFIG_REGISTRY.getConfig(GeppaequoConfig.class);

        try {
        
            // ================================================                       
            // allow access if the user is already authenticated
            // ================================================                    
            
            String userId = httpRequest.getRemoteUser();
            // A request the container has already authenticated, with a non-empty remote user,
            // passes without any OAuth check.
            if (userId != null && !userId.isEmpty()) {
                log.trace("[OAuth Filter] user '{}' logged in, skip OAuth authentication", userId);
                return true;
            }
    
            // ================================================                       
            // allow access if request type is not "allowed"
            // ================================================     
            
            String method = httpRequest.getMethod();
            // Only these four methods are checked, and the comparison ignores case, so "put" is
            // checked too; GET, HEAD, OPTIONS and any other method pass.
            if (! ( method.equalsIgnoreCase("POST") 
                    || method.equalsIgnoreCase("PUT") 
                    || method.equalsIgnoreCase("DELETE") 
                    || method.equalsIgnoreCase("PATCH")) ) {
                log.trace("[OAuth Filter] request method is '{}', not POST|PUT|DELETE|PATCH, skip OAuth authentication", method);
                return true;
            }

            // ================================================                       
            // allow access if oauth is not active
            // ================================================     
                    
            final GeppaequoConfig.OAuth oauth = geppaequoConfig.getOAuth();
            // If getOAuth returns null, this call throws, and the outer catch turns that into 400.
            log.trace("[OAuth Filter] oauth is {}", oauth.getActive() ? "ACTIVE" : "INACTIVE");

            if ( ! oauth.getActive() ) {
                log.trace("[OAuth Filter] oauth config is desactivated, skip OAuth authentication");
                return true;
            }                
            
            // ================================================                       
            // allow access if has permission
            // ================================================     

            try {
                // the parsed token is not used; parsing only reports problems with the Authorization header
                AccessTokenParser.parse(httpRequest);
            } catch (IOException e) {                
                log.error("[OAuth Filter] exception parsing Authorization header: '{}'", e);
            }
            
            // If the service is null, the isAuthorized call below throws a NullPointerException,
            // which ends as 400.
            final OAuthAuthorization authAuthorization = OAuthAuthorization.getOAuthAuthorizationService();
            log.trace("[OAuth Filter] OAuthAuthorizationService is '{}', class '{}'", authAuthorization , authAuthorization == null ? "n/a" : authAuthorization.getClass().getName() );
            
            // Authorization is requested with the fixed string "everything", whatever the method
            // or path.
            boolean authorized = authAuthorization.isAuthorized(httpRequest, "everything"); 
            
            log.trace("[OAuth Filter] method hasPermission returns {}", authorized);
            
            // A refusal answers 403 here, and the false result then stops doFilter from calling
            // the chain.
            if (!authorized) {
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            
            return authorized;          

        } catch( Exception e) {
            
            log.error("[OAuth Filter] caught exception, method hasPermission returns false ", e);
            
            // Any exception in the checks after the configuration lookup ends the request with
            // 400, not 403.
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            
            return false;
        }

    }
    
    // Recognises only headers of the form "Bearer <token>", and the scheme must match exactly,
    // including case.
    private static class AccessTokenParser {
        private static final String BEARER_TOKEN_PREFIX = "Bearer";

        public static String parse(HttpServletRequest request) throws IOException {
            final String authzHeader = request.getHeader( "Authorization" );
            
            log.trace("[OAuth Filter] authzHeader is {}", authzHeader == null ? "absent" : "present");
            
            if (authzHeader == null) {
                throw new IOException("Missing Authorization header");
            }

            // Splits on the first space only, so the token keeps any later spaces: "Bearer abc
            // def" gives "Bearer" and "abc def", while a bare "Bearer" yields one chunk and fails.
            final String[] chunks = authzHeader.split(" ", 2);

            if (chunks.length < 2) {
                throw new IOException("Invalid Authorization header content");
            }

            final String prefix = chunks[0];
            final String tokenPart = chunks[1];
            if (BEARER_TOKEN_PREFIX.equals(prefix)) {
                // A two-way split never yields a null part, so this rejects a token that is empty
                // or all whitespace, such as "Bearer   ".
                if (tokenPart == null || tokenPart.trim().equals("")) {
                    throw new IOException("Invalid Authorization header content");
                } else {
                    return tokenPart;
                }
            }
            // Any other scheme, such as "Basic ..." or a lower-case "bearer", ends here.
            throw new IOException("Unrecognized Access Token Type");
        }
    }
    
}
