/*
 * Serves GET /import.servlet by fetching the URL given in the url parameter and copying its body,
 * line by line, into the servlet response. doGet checks that the parameter is present and that the
 * host lies in one domain before callHTTPSServer opens the connection, so a request that fails
 * either check makes no outbound connection.
 */
package net.veltano.neo.geppaequo.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.config.geppaequo.GeppaequoConfig;

@WebServlet({ 
    "/import.servlet" 
})
public class ImportServlet extends HttpServlet {
    private static final long   serialVersionUID = 1L;

    private static final String ON_PREMISE_PROXY = "OnPremise";

    private final GeppaequoConfig geppaequoConfig 
        = ConfigRegistry.CONFIG_REGISTRY.getConfig(GeppaequoConfig.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        String urlAsAString = request.getParameter("url");
        // An absent or empty url parameter ends the request with a ServletException before any
        // connection is made.
        if( ( urlAsAString == null ) || ( urlAsAString.length() == 0 ) ) {
            throw new ServletException( "invalid 'url' parameter: " + urlAsAString );
        } else if( urlAsAString.startsWith("https") ) {
            urlAsAString = "http" + urlAsAString.substring(5);
        }
        
        // A malformed string throws MalformedURLException, an IOException, out of doGet.
        URL url = new URL( urlAsAString );
        
        String DOM = "corp.example";
        
        String host = url.getHost();
        // The host must equal the domain or end with a dot plus the domain: "docs.corp.example"
        // and "corp.example" pass, while "othercorp.example" fails because the dot is required.
        // The comparison is case-sensitive.
        if( !( host.equals( DOM ) || host.endsWith( "." + DOM ) ) ) {
            throw new ServletException( "Host is [" + url.getHost() + "]. "
                                      + "The '/import.servlet' connects only to host in the '"
                                      + DOM + "' domain." );
        }
           
        // Reached only after both checks, so each outbound connection goes to a host in that
        // domain.
        callHTTPSServer( response, url );
    }
    
    private void callHTTPSServer( HttpServletResponse response, URL url ) throws IOException 
    {  
        HttpURLConnection https = (HttpURLConnection) url.openConnection();
        
        // The body is decoded with the platform default charset, and the reader closes the
        // connection's input stream when the block ends.
        try ( BufferedReader br = new BufferedReader( new InputStreamReader( https.getInputStream() ) ); ) 
        {  
            String inputLine;  
            while( ( inputLine = br.readLine() ) != null ) {  
                // println re-terminates each line with the writer's line separator, so line
                // endings may change and a missing final newline is added; no content type or
                // status is set first, so the response keeps the container defaults.
                response.getWriter().println( inputLine );  
            }  
        }
    }  
    
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };  
    
    private static void trustAllHosts() {  
        
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {  
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {  
                return new java.security.cert.X509Certificate[] {};  
            }  
  
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException  
            {  
            }  
  
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException  
            {  
            }  
        } };  
  
        // Install the all-trusting trust manager  
        try {  
            SSLContext sc = SSLContext.getInstance( "TLS" );  
            sc.init(null, trustAllCerts, new java.security.SecureRandom());  
            HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    } 
    
    private Proxy getProxy(String proxyType) {
        String proxyHost = null;
        int    proxyPort;
        if (ON_PREMISE_PROXY.equals(proxyType)) {
            // OnPremise proxy
            proxyHost = System.getenv("HC_OP_HTTP_PROXY_HOST");
            proxyPort = Integer.parseInt(System.getenv("HC_OP_HTTP_PROXY_PORT"));
        } else {
            // Internet proxy
            proxyHost = System.getProperty("https.proxyHost");
            proxyPort = Integer.parseInt(System.getProperty("https.proxyPort"));
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,proxyPort));
    }
  
}
