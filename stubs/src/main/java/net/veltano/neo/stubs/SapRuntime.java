package net.veltano.neo.stubs;

import com.sap.cloud.security.oauth2.OAuthAuthorization;
import com.sap.security.um.service.UserManagementAccessor;

import java.lang.reflect.Field;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Stands in for the SAP runtime's start: hands the local user management ({@link LocalUsers}) and OAuth
 * authorization ({@link LocalOAuth}) to the SAP API's accessors, as the runtime does with its own services.
 * Found by Tomcat on its shared class path (META-INF/services) and run as each web application starts.
 */
public class SapRuntime implements ServletContainerInitializer {

    @Override
    public void onStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
        try {
            set(UserManagementAccessor.class, "userProviderAccessor", new LocalUsers());
            set(OAuthAuthorization.class, "service", new LocalOAuth());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    private static void set(Class<?> type, String staticField, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, value);
    }
}
