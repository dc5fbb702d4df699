/*
 * Holds the result of a form definitions request. parseJSON reads Success, Message, Version and
 * FormDefinitions, and returns null after logging if any of them is absent or unreadable. Being
 * Serializable lets UpdateDialog keep it in its fragment arguments.
 */
package at.evlaza.mobba.proxy.messages;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class FormUpdateResponse implements Serializable {

	private boolean success;
	private String message;
	private int version;

	private String formDefinitions;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getFormDefinitions() {
		return formDefinitions;
	}

	public void setFormDefinitions(String formDefinitions) {
		this.formDefinitions = formDefinitions;
	}

	public static FormUpdateResponse parseJSON(String s) {
		FormUpdateResponse o = null;

		try {
			JSONObject j = new JSONObject(s);
			o = new FormUpdateResponse();
			// Only the exact text OK sets success; any other value, such as ok, leaves it false.
			o.success = j.getString("Success").equals("OK");
			o.message = j.getString("Message");
			o.version = j.getInt("Version");
			o.formDefinitions = j.getString("FormDefinitions");

		} catch (Exception e) {
			o = null;
			Log.e(FormUpdateResponse.class.getName(), "parseJSON failed", e);
		}

		return o;
	}

}
