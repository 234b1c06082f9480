/*
 * Builds UserInfo records for a user id by reaching the platform user management service through
 * reflection. The lookup goes from the accessor class to the user provider, then to the user, then
 * to its firstname, lastname and email attributes. A missing class, a null provider or user, or a
 * failed reflective call yields a record holding only the id.
 */
package net.veltano.neo.geppaequo.auth;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthUtil { 

	private static Logger log = LoggerFactory.getLogger(AuthUtil.class);

	static class User implements UserInfo {
		final String id, firstname, lastname, email;
		public User(String id, String firstname, String lastname, String email) {
			this.id = id.startsWith("GLOBAL\\") ? id.substring(7) : id;
			this.firstname = firstname;
			this.lastname = lastname;
			this.email = email;
		}
		@Override public String getId() { return id; }
		@Override public String getFirstname() { return firstname; }
		@Override public String getLastname() { return lastname; }
		@Override public String getEmail() { return email; }
	}
	
	
	public static UserInfo getUserInfo(String userId) {
		if (userId == null)
			throw new IllegalArgumentException("null userName");
		try {
			Class<?> accessor = Class.forName("com.sap.security.um.service.UserManagementAccessor");
			if (accessor != null) {
				Object userProvider = MethodUtils.invokeExactStaticMethod(accessor, "getUserProvider", (Object[])null);
				if (userProvider != null) {
					Object user = MethodUtils.invokeExactMethod(userProvider, "getUser", userId);
					if (user != null) {
						return new User(userId, 
								(String)MethodUtils.invokeExactMethod(user, "getAttribute", "firstname"), 
								(String)MethodUtils.invokeExactMethod(user, "getAttribute", "lastname"), 
								(String)MethodUtils.invokeExactMethod(user, "getAttribute", "email"));
					}
				}
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			// Only these four checked exceptions are caught here. Others, such as a failed String
			// cast, reach the caller.
			log.warn(e.getMessage());
		}
		return new User(userId, "", "", ""); 
	}
}
