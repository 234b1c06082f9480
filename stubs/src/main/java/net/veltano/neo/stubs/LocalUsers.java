package net.veltano.neo.stubs;

import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.User;
import com.sap.security.um.user.UserProvider;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for SAP user management ({@code UserManagementAccessor.getUserProvider()}): the users of the file named
 * by the system property {@code neo.users} (the file the local sign-in realm reads), an element
 * {@code <user username=".." firstname=".." lastname=".." email=".."/>} each, read at every call.
 * Only the members that the application calls are implemented.
 */
public class LocalUsers implements UserProvider {

    /** Called by {@code UserManagementAccessor.getUserProvider()}. */
    public UserProvider getUserProvider() {
        return this;
    }

    /** The elements of that name in the file named by {@code neo.users}. */
    static NodeList elements(String tagName) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(System.getProperty("neo.users"))).getElementsByTagName(tagName);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the users of -Dneo.users=" + System.getProperty("neo.users"), e);
        }
    }

    @Override
    public User getUser(String name) {
        NodeList users = elements("user");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            if (user.getAttribute("username").equals(name)) {
                return new LocalUser(user);
            }
        }
        return null;
    }

    static class LocalUser implements User {
        private final Element element;

        LocalUser(Element element) {
            this.element = element;
        }

        @Override
        public String getName() {
            return element.getAttribute("username");
        }

        @Override
        public String getAttribute(String name) {
            return element.getAttribute(name);
        }

        @Override
        public PasswordCheckResult checkPassword(char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> listAttributes() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Locale getLocale() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasRole(String role) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isValid(Calendar date) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> getRoles() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String[] getAttributeValues(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> getGroups() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public User getCurrentUser() {
        throw new UnsupportedOperationException();
    }

    @Override
    public User getUser(X509Certificate certificate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> searchUser(String attribute, String value, SearchOperator operator, CaseSensitive caseSensitive) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PasswordCheckResult checkUserPassword(String name, char[] password) {
        throw new UnsupportedOperationException();
    }
}
