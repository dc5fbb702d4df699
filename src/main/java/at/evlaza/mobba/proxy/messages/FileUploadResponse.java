/*
 * Holds the outcome of a file upload as the service reported it, read from its JSON answer by
 * parseJSON.
 */
package at.evlaza.mobba.proxy.messages;

import android.util.Log;

import org.json.JSONObject;

public class FileUploadResponse {

    private String message = "";
    private boolean success;

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Keys that are absent or JSON null are skipped, leaving message "" and success false. Only
     * malformed JSON or a value of the wrong type gives null.
     */
    public static FileUploadResponse parseJSON(String s) {
        FileUploadResponse o = null;

        try {
            JSONObject j = new JSONObject(s);
            o = new FileUploadResponse();
            if (!j.isNull("Message"))
                o.message = j.getString("Message");

            if (!j.isNull("Success"))
                o.success = j.getString("Success").equals("OK");

        } catch (Exception e) {
            // Clears o, so an exception thrown after the object was created also yields null and
            // not a half-filled answer.
            o = null;
            Log.e(FileUploadResponse.class.getName(), "parseJSON failed", e);
        }

        return o;
    }
}
