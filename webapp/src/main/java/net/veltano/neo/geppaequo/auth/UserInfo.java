/*
 * Read-only view of a user's id, first name, last name and email.
 */
package net.veltano.neo.geppaequo.auth;

public interface UserInfo {
	public String getId();
	public String getFirstname();
	public String getLastname();
	public String getEmail();
}
