/*
 * Builds a function that triggers a Jenkins build for a dag node in a given scope and returns the
 * HTTP outcome as a NodeCleaningResult. The constructor splits the dag name at its last dot into
 * prefix and branch, and reads GeppaequoConfig for proxy lookup. It also creates an HTTP executor
 * and then captures all its arguments in the cleaningFunction lambda. Each call derives a job name
 * from a per-scope Handlebars template, the node name, or ~prefix~ for a null node. It assembles
 * job/<name>/build or job/<name>/buildWithParameters with query parameters and POSTs an empty
 * form. Any failure is rethrown as a NodeCleanerException carrying whatever URL had been built so
 * far.
 */
package net.veltano.neo.dagr.jaxrs.jenkins;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Parser;
import com.github.jknack.handlebars.Template;
import com.github.jknack.handlebars.cache.ConcurrentMapTemplateCache;
import com.github.jknack.handlebars.io.StringTemplateSource;
import com.github.jknack.handlebars.io.TemplateSource;
import com.google.common.base.Charsets;
import com.pivovarit.function.ThrowingBiFunction;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeCleanerException;
import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeCleaningResult;
import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.Dag.Bumper;
import net.veltano.neo.dagr.model.Dag.Gucrid;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.config.geppaequo.GeppaequoConfig;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCleanerJenkins {

    private static final Logger LOG = LoggerFactory.getLogger(NodeCleanerJenkins.class);

    private final URI uri;

    private final Executor executor;

    /**
     * Takes a (scope, skipRelease) pair and the node; a null node triggers the dag-level job named
     * after the dag prefix.
     */
    private final ThrowingBiFunction<Entry<Scope, Boolean>, Dag.Node, NodeCleaningResult, NodeCleanerException> cleaningFunction;

    private final GeppaequoConfig geppaequoConfig;

    /**
     * Renders job names from per-scope templates and keeps parsed templates in a cache shared
     * across calls.
     */
    private final HB hb = new HB();
    
    public NodeCleanerJenkins(
            String dagName, 
            String url, 
            String token, 
            Set<Map.Entry<String, String>> params, 
            String authorizationHeader, 
            Map<Scope, String> nameTemplateMap, 
            Bumper bumper,
            URI callback
    ) {
        // For example, "shop.main" gives prefix "shop" and branch "main", while "shop" gives
        // prefix "shop" and no branch; a null or blank name is kept as the prefix with no branch.
        String dagPrefix, dagBranch;
        if (dagName != null && !dagName.trim().isEmpty()) {
            int lastDot = dagName.lastIndexOf('.');
            if (lastDot != -1) {
                dagPrefix = dagName.substring(0, lastDot);
                dagBranch = dagName.substring(lastDot+1);
            }
            else {
                dagPrefix = dagName;
                dagBranch = null;
            }
        }
        else {
            dagPrefix = dagName;
            dagBranch = null;
        }
        
        geppaequoConfig = ConfigRegistry.CONFIG_REGISTRY.getConfig(GeppaequoConfig.class);

        try {
            CloseableHttpClient httpClient = HttpClients.custom()
                    .build();
            executor = Executor.newInstance(httpClient);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // URI.create rejects a malformed url with IllegalArgumentException and a null one with
        // NullPointerException, so construction fails before the lambda exists.
        this.uri = URI.create(url);

        cleaningFunction = (tuple, node) -> {
            URI finalURL = null;
            Scope scope = tuple.getKey();
            Boolean skipRelease = tuple.getValue();

            try {
                String jobName = null;
                if ( node == null ) {
                        jobName = "~" + dagPrefix + "~";
                }
                else {
                    jobName = node.getName();
                    // A template replaces the node name only for scopes with a non-empty entry;
                    // rendering errors reach the catch below.
                    if ( nameTemplateMap != null && nameTemplateMap.size() > 0 ) {
                        String nameTemplate = nameTemplateMap.get(scope);
                        if (nameTemplate != null && !nameTemplate.isEmpty() ) {
                            jobName= hb.applyTemplateAsString( node.getDag(), node, scope, nameTemplate );
                        }
                    }
                }

                UriBuilder uriBuilder = UriBuilder
                        .fromUri(this.uri)
                        .path("job")
                        .path(jobName)
                        ;

                if ( (token != null) && !token.trim().isEmpty() ) {
                    uriBuilder
                        .queryParam("token", token) ;
                }
                
                // A non-null params set, even an empty one, selects buildWithParameters and every
                // parameter below. A null set selects the plain build endpoint, which carries only
                // the token.
                if ( params != null ) {
                    uriBuilder.path("buildWithParameters");

	            	for (Map.Entry<String, String> entry : params) {
	            		// Entries with a null or blank key or value are dropped.
	            		if ( 		(entry.getKey() != null) && !entry.getKey().trim().isEmpty() 
	            				&& 	(entry.getValue() != null) && !entry.getValue().trim().isEmpty() ) {
	            			uriBuilder.queryParam(entry.getKey(), entry.getValue());
	                    }
	            	}

	            	// Version parameters are sent only for the RELEASE scope, and only for a node
	            	// whose value carries a gucrid.
	            	if ( scope.equals(Scope.RELEASE) && node != null && (node.getValue() != null) && (node.getValue().getGucrid() != null) ) {
	            		// skipRelease is unboxed here, so a null value throws and surfaces as a
	            		// NodeCleanerException.
	            		if (skipRelease) {
                            uriBuilder.queryParam("releaseVersion", "");
                            uriBuilder.queryParam("developmentVersion", "");
                        } else {
                            Gucrid gucrid = Gucrid.create(node.getValue().getGucrid());
                            String releaseVersion = gucrid.getReleaseVersion().toString();
                            // The next development version depends on the bump rule that bumper
                            // derives from the node name.
                            String developmentVersion = gucrid.getNextDevelopmentVersion(bumper.fromNodeName(node.getName())).toString();
                            if ((releaseVersion != null) && !releaseVersion.trim().isEmpty()) {
                                uriBuilder.queryParam("releaseVersion", releaseVersion);
                            }
                            if ((developmentVersion != null) && !developmentVersion.trim().isEmpty()) {
                                uriBuilder.queryParam("developmentVersion", developmentVersion);
                            }
                        }
	            	}
	            	
	            	// The status callback points at this node's events on the scope's bus and is
	            	// added only when a node is given.
	            	if ( callback != null && node != null ) {
	                    uriBuilder.queryParam("statusCallbackURL", 
	                    		UriBuilder.fromUri( callback )
	                    			.path(new StringBuilder()
	                    					.append("/api/dagr/v1/dags/")
	                    					.append(doubleEncode(node.getDag().getName()))
	                    					.append("/buses/")
	                    					.append(scope)
	                    					.append("/nodes/")
	                    					.append(doubleEncode(node.getName()))
	                    					.append("/events/")
	                    					.toString()
	                    			)
	                    );
	            	}
	            	// dagURL uses the full dag name, branch suffix included, not the prefix.
	            	if ( callback != null && dagName != null && ! dagName.trim().isEmpty() ) {
	                    uriBuilder.queryParam("dagURL", 
	                    		UriBuilder.fromUri( callback )
	                    			.path(new StringBuilder().append("/api/dagr/v1/dags/").append(doubleEncode(dagName)).toString())
	                    );
	            	}
	            	
	            	// A node's own branch is used when present; only a dag-level call with a null
	            	// node falls back to the branch taken from the dag name.
	            	if (  ( node != null ) ) {
		            	if (   (node.getValue() != null) 
		            		&& (node.getValue().getBranch() != null) 
		            		&& ! node.getValue().getBranch().trim().isEmpty()
		            	   ) {
		            		uriBuilder.queryParam("branch", node.getValue().getBranch().trim());
		            	}
	            	}
	            	else if (   dagBranch != null
	            			 && ! dagBranch.trim().isEmpty()
	            			) {
	            		uriBuilder.queryParam("branch", dagBranch.trim());
	            	}
	            	
                } else {
                    uriBuilder.path("build");
                }
                finalURL = uriBuilder.build();

                // The form body is empty; all data travels in the query string.
                Request request = Request.Post(finalURL).bodyForm(Form.form().build());

                request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                if (geppaequoConfig != null) {
                    // The proxy is looked up by the Jenkins host; when the lookup returns null,
                    // the request goes out without a proxy.
                    String proxyIfNeeded = geppaequoConfig.getProxyIfNeeded(this.uri.getHost());
                    if (proxyIfNeeded != null) {
                        request = request.viaProxy(proxyIfNeeded);
                    }
                }
                if (authorizationHeader != null && !authorizationHeader.trim().isEmpty()) {
                    request.addHeader("Authorization", authorizationHeader);
                }

                Response response = executor.execute(request);
                // returnResponse hands back the whole response, but only its status code and
                // reason phrase are used.
                HttpResponse httpResponse = response.returnResponse();
                StatusLine statusLine = httpResponse.getStatusLine();

                // the token query parameter is left out of the log
                LOG.debug("POST {} => status: {}", UriBuilder.fromUri(finalURL).replaceQueryParam("token").build(), statusLine);

                // Every HTTP status, error codes included, is returned as a result rather than
                // thrown.
                return NodeCleaningResult.from(scope, statusLine.getStatusCode(), statusLine.getReasonPhrase(), finalURL);

            } catch (Exception e) {
                // finalURL is still null if the failure happens before the URI is built, for
                // example during template rendering.
                throw new NodeCleanerException(finalURL, e);
            }
        };
    }

    /**
     * Returns the same function on every call, so all callers share one executor and one template
     * cache.
     */
    public ThrowingBiFunction<Entry<Scope, Boolean>, Dag.Node, NodeCleaningResult, NodeCleanerException> getCleaningFunction() {
        return cleaningFunction;
    }

    // private methods
    
    private static String doubleEncode(String name) {
        try {
            String utf8 = Charsets.UTF_8.name();
            // For example, "a/b" becomes "a%2Fb" after the first pass and "a%252Fb" after the
            // second.
            return URLEncoder.encode(URLEncoder.encode(name, utf8), utf8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return name;
        }
    }
    
    /// Handlebars

    public static class DagAndNode {
        
        /**
         * The public fields and getters let templates reach dag and node properties, for example
         * {{node.name}}.
         */
        public final net.veltano.neo.dagr.model.Dag dag;
        public final net.veltano.neo.dagr.model.Dag.Node node;
        
        private static DagAndNode get(net.veltano.neo.dagr.model.Dag dag, net.veltano.neo.dagr.model.Dag.Node node) {
            return new DagAndNode(dag, node);
        }
        
        private DagAndNode(net.veltano.neo.dagr.model.Dag dag, net.veltano.neo.dagr.model.Dag.Node node) {
            this.dag = dag;
            this.node = node;
        }
        
        public net.veltano.neo.dagr.model.Dag getDag() {
            return dag;
        }

        public net.veltano.neo.dagr.model.Dag.Node getNode() {
            return node;
        }
        
    }
    
    /**
     * Templates are parsed with the standard {{ and }} delimiters.
     */
    private static class HB {
        private final ConcurrentMapTemplateCache cache = new ConcurrentMapTemplateCache();
        private final Handlebars handlebars = new Handlebars();
        private final Parser parser = handlebars.getParserFactory().create(
                handlebars,
                "{{",  
                "}}"); 

        private String applyTemplateAsString(net.veltano.neo.dagr.model.Dag dag, net.veltano.neo.dagr.model.Dag.Node node, Scope scope, String templateAsString) throws IOException {
            // The source name has the form <dag name>_<scope>_nameTemplate and identifies the
            // template to the parsed-template cache.
            TemplateSource source = new StringTemplateSource(dag.getName() + "_" + scope.toString() + "_nameTemplate", templateAsString);
            Template template = cache.get(source, parser);
            Writer sw = new StringWriter();
            // The template is evaluated against the dag and node pair, then the rendered text is
            // returned.
            template.apply(DagAndNode.get(dag, node), sw);
            sw.flush();
            return sw.toString();
        }
        
    }
    
}
