/*
 * Copies the host, context path, remote user and two environment values into request attributes,
 * substituting "${...}" placeholders when a value is missing.
 */
package net.veltano.neo.geppaequo.servlet;

import javax.servlet.http.HttpServletRequest;

public class ZeroUtils {
    
    public static void HostContextUserAccountAndApp( HttpServletRequest request ) { 
        
        String serverName = request.getServerName();
        if( serverName == null || serverName.length() == 0 ) {
            serverName = "${host}";
        }
        request.setAttribute( "host"    , serverName );
        
        String contextPath = request.getContextPath();
        if( contextPath == null || contextPath.length() == 0 ) {
            contextPath = "ROOT";
        } else if( contextPath.length() > 0 &&  contextPath.charAt( 0 ) == '/' ) {
            contextPath = contextPath.substring( 1 , contextPath.length() );
        }
        request.setAttribute( "appcontext"  , contextPath );
        
        String remoteUser = request.getRemoteUser(); 
        if( remoteUser == null || remoteUser.length() == 0 ) {
            remoteUser = "${user}";
        }
        request.setAttribute( "user"    , remoteUser );
        
        // Only a null result triggers a placeholder; an empty environment value is stored as is.
        String account     = System.getenv("HC_ACCOUNT");
        String applica     = System.getenv("HC_APPLICATION");
        
        request.setAttribute( "account" , account == null ? "${account}" : account );
        request.setAttribute( "app"     , applica == null ? "${application}" : applica );        
        
    }
}
