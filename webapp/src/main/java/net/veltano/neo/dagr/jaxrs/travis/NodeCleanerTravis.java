/*
 * Builds, from a base API URL and a token, a function that asks Travis to start a build for one
 * DAG node and reports the HTTP outcome. Each call turns the node's scm git URL into an encoded
 * owner/repo path under /repo/.../requests. It POSTs a JSON body naming the node's branch, or
 * "master" when the branch is null or empty, and goes through a proxy only when the config returns
 * one for the base host. The nested Body and Request classes produce that JSON, and any failure
 * during URI building or the request is rethrown as NodeCleanerException.
 */
package net.veltano.neo.dagr.jaxrs.travis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pivovarit.function.ThrowingBiFunction;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import net.veltano.neo.dagr.DagOnSteroids;
import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.config.geppaequo.GeppaequoConfig;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.fluent.Response;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCleanerTravis {

	private final static Logger log = LoggerFactory.getLogger(NodeCleanerTravis.class);

	/**
	 * Parsed once in the constructor, so a malformed url fails with IllegalArgumentException at
	 * construction rather than per node.
	 */
	final URI                           uri;
	
	final ThrowingBiFunction<
		Map.Entry<Scope, Boolean>, 
		Dag.Node, 
		DagOnSteroids.NodeCleaner.NodeCleaningResult, 
		DagOnSteroids.NodeCleaner.NodeCleanerException
	> cleaningFunction;

	public NodeCleanerTravis(String url, String token) { // TODO optimize the token header via an interceptor?
		this.uri = URI.create(url);

		// Only the scope entry's key reaches the result; its Boolean value is not read here.
		this.cleaningFunction = (Map.Entry<Scope, Boolean> scopeEntry, Dag.Node node) -> {
			URI                          nodeURI    = uri;
			final Header[]              headers    = { 
						                                 new BasicHeader("Accept",               "application/json; charset=utf-8"),
						                                 new BasicHeader("Authorization",        new StringBuilder().append("token ").append(token).toString()), // TODO can be susbstituted with Interceptors?
						                                 new BasicHeader("Content-Type",         "application/json; charset=utf-8"),
						                                 new BasicHeader("Travis-API-Version",   "3")
			};
			// branch
			final String                 branch       =  node.getValue().getBranch()!=null && !node.getValue().getBranch().isEmpty() ? node.getValue().getBranch() : "master";

			// body + cfg
			   String                body         = Body.string(Body.Request.request(branch));
			final GeppaequoConfig    config       = ConfigRegistry.CONFIG_REGISTRY.getConfig(GeppaequoConfig.class);
			// A null return means the request is sent directly, without a proxy.
			final String             proxyIfNeeded= config.getProxyIfNeeded(uri.getHost());

			// nodeURI starts as the base uri, so if calcNodeURI throws, the wrapped exception and
			// the log name the base uri instead.
			try {
				// encoded url/body/headers
				nodeURI                                  = calcNodeURI(uri, node);
				// Connect and socket timeouts are both 5000 ms; exceeding either throws and lands
				// in the catch below.
				org.apache.http.client.fluent.Request request = org.apache.http.client.fluent.Request
												           .Post(nodeURI)
												           .setHeaders(headers)
												           .connectTimeout(5000)
												           .socketTimeout(5000)
												           .bodyString(body, ContentType.APPLICATION_JSON)
				;

				if (proxyIfNeeded!=null) { // TODO what if proxy expects authentication?
					request                                  = request.viaProxy(proxyIfNeeded);
				}
				Response              response           = request.execute();	
				// Only the status line is kept; the response body is never read.
				StatusLine            statusLine         = response.returnResponse().getStatusLine();
				log.debug("NodeCleanerTravis \nrequest {} \nheaders {} \nbody {} \nproxy {} \nstatus {}" , request, headersForLog(headers), body, proxyIfNeeded, statusLine);
				return DagOnSteroids.NodeCleaner.NodeCleaningResult.from(scopeEntry.getKey(), statusLine.getStatusCode(), statusLine.getReasonPhrase(), nodeURI);
			} catch ( Throwable t) {
				// Logs the masked headers so the token stays out of the debug output.
				log.debug("NodeCleanerTravis exception wrapped and rethrown as NodeCleanerException. {} | {} | \"{}\" | {}", nodeURI, headersForLog(headers), body, t.getMessage());
				throw new DagOnSteroids.NodeCleaner.NodeCleanerException(nodeURI+" | "+headers+" | "+body, t);
			} 
		};

	};
	
	public ThrowingBiFunction<
		Map.Entry<Scope, Boolean>, 
		Dag.Node, 
		DagOnSteroids.NodeCleaner.NodeCleaningResult, 
		DagOnSteroids.NodeCleaner.NodeCleanerException
	> getCleaningFunction() {
		return this.cleaningFunction;
	}

	// headers as text for the logs, without the authorization token
	private static String headersForLog(final Header[] headers) {
		// Each header is followed by ", ", so the text ends with a trailing separator, e.g.
		// "Accept: application/json; charset=utf-8, Authorization: ***, ".
		StringBuilder sb = new StringBuilder();
		for (Header header : headers) {
			sb.append(header.getName()).append(": ")
			  .append("Authorization".equals(header.getName()) ? "***" : header.getValue())
			  .append(", ");
		}
		return sb.toString();
	}

	/**
	 * Requires a base uri and a node with a non-empty scm, otherwise it throws RuntimeException.
	 * Example: base B with scm "git@host:owner/repo.git" gives path "owner/repo", encoded as
	 * "owner%2Frepo", so the result is "B/repo/owner%2Frepo/requests".
	 */
	static URI calcNodeURI(final URI baseURI, final Dag.Node node) throws URISyntaxException, UnsupportedEncodingException {
		if ( baseURI == null  ||  node == null  ||  node.getValue() == null  ||  node.getValue().getScm() == null  ||  node.getValue().getScm().isEmpty() ) throw new RuntimeException("no base uri, no node, or no node.value.scm");
		String                       uriPath  = getPathFromGitProtocol(node.getValue().getScm());
		return
			URI.create(  
					baseURI            // base api uri
				+ "/repo/"
				+ URLEncoder.encode(   // "owner/repo" --> "owner%2Frepo"
					  uriPath
					, "UTF8"           // is it possible to not hardcode the encoding?
				)                      
				+ "/requests"
			)
		;
	}

	/**
	 * URIish accepts both URL and scp-like forms. The leading slash is stripped before ".git", so
	 * "/owner/repo.git" becomes "owner/repo".
	 */
	static String getPathFromGitProtocol(final String scm) throws URISyntaxException {
		// scheme://host/owner/repo.git --> owner/repo
		URIish uri = new URIish(scm);
		String path = uri.getPath() ;
		path        = removeLeadingSlashIfAny(path);
		path        = removeTrailingDotGitIfAny(path);
		return path;
	}

	private static String removeTrailingDotGitIfAny(String path) {
		if ( path.endsWith(".git")) {
			// Drops exactly the four characters of ".git".
			return path.substring(0, path.length()-4);
		}
		return path;
	}

	private static String removeLeadingSlashIfAny(String path) {
		if ( path.startsWith("/") ) {
			return path.substring(1);
		}
		return path;
	}

	/**
	 * Serializes as {"request":{"branch":"..."}}. The shared static mapper omits null fields, so a
	 * null branch would give {"request":{}}.
	 */
	@JsonIgnoreProperties
	static class Body {
		final static ObjectMapper      mapper = new ObjectMapper();
		
		static {
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		} 
		
		@JsonProperty
		final Request request;
		
		
		Body(final Request request) {
			super();
			this.request                   = request;
		}

		@Override
		public String toString() {
			try {
				// On a serialization failure the error is logged and null is returned instead of
				// throwing.
				return mapper.writeValueAsString(this);
			} catch (JsonProcessingException e) {
				log.error(e.getMessage());
				return null;
			}
		}

		static Body body(final Request request) {
			return new Body(request);
		}
		
		static String string(final Request request) {
			return body(request).toString();
		} 

		static HttpEntity entity(final Request request) {
			return new StringEntity(string(request), ContentType.APPLICATION_JSON);
		} 


		/**
		 * Carries only the branch name that goes inside the request object of the JSON body.
		 */
		@JsonIgnoreProperties
		static class Request {
			@JsonProperty
			final String branch;

			Request(final String branch) {
				super();
				this.branch = branch;
			}

			static Request request(final String branch) {
				return new Request(branch);
			} 
		}
	}	
}
