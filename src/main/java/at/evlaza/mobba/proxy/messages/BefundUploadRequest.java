/*
 * Carries a Befund to upload together with the username and password kept by AuthenticateRequest.
 */
package at.evlaza.mobba.proxy.messages;

import at.evlaza.mobba.models.Befund;

public class BefundUploadRequest extends AuthenticateRequest {

	private Befund befund;

	public BefundUploadRequest(String username, String password, Befund befund) {
		super(username, password);
		this.befund = befund;
	}

	public Befund getBefund() {
		return befund;
	}

	public void setBefund(Befund befund) {
		this.befund = befund;
	}
}
