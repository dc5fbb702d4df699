/*
 * Adds nothing of its own; it only passes username and password to AuthenticateRequest.
 */
package at.evlaza.mobba.proxy.messages;

public class FormUpdateRequest extends AuthenticateRequest {

	public FormUpdateRequest(String username, String password) {
		super(username, password);
	}

}
