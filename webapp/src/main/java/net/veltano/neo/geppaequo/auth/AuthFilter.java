/*
 * Attaches a UserInfo to each authenticated HTTP request as the "userInfo" request attribute, then
 * passes the request down the chain. A non-empty remote user name marks a request as
 * authenticated. When a principal name is present, AuthUtil looks it up to fill in names and
 * email. Any failure in that lookup falls back to an id-only record, and requests without a remote
 * user go on with no attribute set.
 */
package net.veltano.neo.geppaequo.auth;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(urlPatterns = "*", asyncSupported=true)
public class AuthFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(AuthFilter.class);

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		if (request instanceof HttpServletRequest == false) {
			return;
		}

		HttpServletRequest httpServletRequest = (HttpServletRequest) request;

		// if this request is not authenticated skip the request
		String userId = httpServletRequest.getRemoteUser();

		if (userId == null || userId.isEmpty()) {
			// Skip this non-authenticated request.
		} else {
			// This is the fallback record, used when the principal or its name is null or the
			// lookup throws. Its id comes from getRemoteUser and the other fields stay empty.
			UserInfo userInfo = new AuthUtil.User(userId, "", "", "");

			try {
				if (httpServletRequest.getUserPrincipal() != null
						&& httpServletRequest.getUserPrincipal().getName() != null) {
					userInfo = AuthUtil.getUserInfo(httpServletRequest.getUserPrincipal().getName());
				}
			} catch (Throwable ignored) {
				log.warn("(ignored) exception in {} : {}", AuthFilter.class.getName(), ignored);
			} finally {
				// Setting the attribute in finally means a thrown lookup still leaves the fallback
				// record for later handlers.
				request.setAttribute("userInfo", userInfo);
				log.trace("id, firstname, lastname, email = '{}', '{}', '{}', '{}'", userInfo.getId(), userInfo.getFirstname(), userInfo.getLastname(), userInfo.getEmail());
			}
		}
		chain.doFilter(request, response);
	}
}
