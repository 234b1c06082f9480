package net.veltano.neo.stubs;

import com.sap.cloud.security.oauth2.OAuthAuthorization;

import java.util.Arrays;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the SAP OAuth authorization service ({@code OAuthAuthorization.getOAuthAuthorizationService()}):
 * a request is authorized for a scope when its {@code Authorization: Bearer <token>} names a token of the users
 * file ({@code -Dneo.users}), {@code <token value=".." scopes="scope1 scope2"/>}, that was granted that scope.
 * Only the members that the application calls are implemented.
 */
public class LocalOAuth extends OAuthAuthorization {

    @Override
    public boolean isAuthorized(HttpServletRequest request, String scope) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String token = authorization.substring("Bearer ".length()).trim();
        NodeList tokens = LocalUsers.elements("token");
        for (int i = 0; i < tokens.getLength(); i++) {
            Element granted = (Element) tokens.item(i);
            if (granted.getAttribute("value").equals(token)) {
                return Arrays.asList(granted.getAttribute("scopes").split("\\s+")).contains(scope);
            }
        }
        return false;
    }

    @Override
    public boolean isAuthorized(HttpServletRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAuthorized(String scope) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAuthorized(HttpServletRequest request, Set<String> scopes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAuthorized(Set<String> scopes) {
        throw new UnsupportedOperationException();
    }
}
