/*
 * Holds the outcome of a login call. parseJSON fills it from the keys Authenticated,
 * LatestFormDefinitionsVersion, Success, Message and ValidTill, while the HTTP status is set
 * afterwards through setHttpCode. getMessage then turns the status and the authenticated flag into
 * a localized text taken from the resources of the start activity held by Adam.
 */
package at.evlaza.mobba.proxy.messages;

import android.content.res.Resources;
import android.util.Log;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.util.Format;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AuthenticateResponse {

	private int httpCode;
	private Boolean authenticated = false;
	private int latestformdefinitionsversion;
	private String message;
	private boolean success;
	private Date validTill = null;

	public String getMessage() {
		Resources resources = Adam.GetInstance().GetStartActivity().getResources();
		// Every branch assigns the field, so a Message read by parseJSON or passed to setMessage
		// is replaced on each call. This default covers codes that no branch matches, such as 0
		// when setHttpCode was never called, or 302.
		message = resources.getString(R.string.service_message_login_error);
		// A 2xx status alone is not enough: 200 with authenticated false still yields the generic
		// login error.
		if (this.httpCode >= 200 && this.httpCode < 300){
			if (getAuthenticated())
			{
				this.message = resources.getString(R.string.service_message_login_success);
			} else {
				this.message = resources.getString(R.string.service_message_login_error);
			}
		}
		else if (this.httpCode >= 400 && this.httpCode < 500)
		{
			this.message = resources.getString(R.string.service_message_login_error400);
		}
		else if (this.httpCode >= 500)
		{
			this.message = resources.getString(R.string.service_message_login_error500);
		}

		return message;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	

	public int getLatestformdefinitionsversion() {
		return latestformdefinitionsversion;
	}

	public void setLatestformdefinitionsversion(int latestformdefinitionsversion) {
		this.latestformdefinitionsversion = latestformdefinitionsversion;
	}

	public Boolean getAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(Boolean authenticated) {
		this.authenticated = authenticated;
	}

	//---ValidTill Getter/Setter---
	public Date getValidTill() {
		return validTill;
	}
	public void setValidTill(Date validTill) {
		this.validTill = validTill;
	}

	public static AuthenticateResponse parseJSON(String s) {
		AuthenticateResponse o = null;
		try {
			JSONObject j = new JSONObject(s);
			o = new AuthenticateResponse();
			o.authenticated = j.getBoolean("Authenticated");
			o.latestformdefinitionsversion = j.getInt("LatestFormDefinitionsVersion");
			// Success counts only for the exact text OK.
			o.success = j.getString("Success") != null && j.getString("Success").equals("OK");
			o.message = j.getString("Message");
			o.validTill = Format.XmlStringToDate(j.getString("ValidTill"));
		} catch (Exception e) {
			// Any missing key or unreadable value drops the partly filled object, so the caller
			// gets null rather than a response with defaults.
			o = null;
			Log.e(AuthenticateResponse.class.getName(), "parseJSON error", e);
		}

		return o;
	}

	/**
	 * Returns null instead of throwing when the text does not begin with a yyyy-MM-dd date.
	 */
	private Date parseDate(String date) {
		Date d = null;

		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			d = formatter.parse(date);
		} catch (Exception e) {
		}
		return d;
	}
}
