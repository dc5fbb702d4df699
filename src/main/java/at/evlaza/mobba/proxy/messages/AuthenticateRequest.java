/*
 * Holds the username and password given at construction; with no setters, neither can change
 * afterwards.
 */
package at.evlaza.mobba.proxy.messages;

/**
 * Credentials sent with every service request.
 */
public class AuthenticateRequest {

	private String username;
	private String password;

	public AuthenticateRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
